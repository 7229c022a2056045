package ru.obrivik.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import api.ApiClient;

/**
 * The profile's paid features ("возможности"). Payment happens on the site's page, opened in
 * WebViewActivity as "Процесс оплаты"; the app itself grants nothing. The callers that start this
 * screen for a result (request 15) reload what the site says once it returns RESULT_OK, which it
 * does when the user comes back from the payment page.
 */
public class PowerActivity extends AppCompatActivity {

    private static final int PAYMENT_PAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Возможности");

        findViewById(R.id.btn_power_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PowerActivity.this, WebViewActivity.class);
                intent.putExtra("toolbar_title", "Процесс оплаты");
                intent.putExtra("toolbar_url", ApiClient.siteUrl() + "power.php");
                startActivityForResult(intent, PAYMENT_PAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAYMENT_PAGE) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
