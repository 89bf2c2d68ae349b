package cn.drabetra.Kralytsch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;

public class ResultActivity extends AppCompatActivity {

    private String totalHit;
    private TextView totalHitView, todayHitView, weekHitView, monthHitView;
    private Journal journal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_result);
        journal = new Journal(this);

        Intent intent = getIntent();
        totalHit = intent.getStringExtra("totalHit");
        // Recording comes before the sums below, so the today, week and month totals already
        // include this session's hits; a recreated screen has recorded them already. A missing or
        // non-numeric "totalHit" extra makes parseInt throw here.
        if (savedInstanceState == null) journal.recordHits(Integer.parseInt(totalHit));

        totalHitView = findViewById(R.id.totalHit);
        totalHitView.setText(totalHit);
        todayHitView = findViewById(R.id.todayHit);
        // Each window starts at local midnight, so 1 means today only, 7 means today plus the
        // previous six days, and 30 works the same way.
        todayHitView.setText(String.valueOf(journal.sumHits(1)));
        weekHitView = findViewById(R.id.weekHit);
        weekHitView.setText(String.valueOf(journal.sumHits(7)));
        monthHitView = findViewById(R.id.monthHit);
        monthHitView.setText(String.valueOf(journal.sumHits(30)));
    }
}
