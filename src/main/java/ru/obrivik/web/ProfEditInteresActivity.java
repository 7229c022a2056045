/*
 * Hosts an InterestFragment under a toolbar with a back arrow and tinted status and navigation
 * bars. A back press goes first to an attached fragment that implements BackPressHandler. Only
 * when none exists does the activity go back itself: normally, or, when returnResultOnBack is
 * true, by finishing with RESULT_OK and an empty Intent. The toolbar's Up button is routed through
 * this same back logic.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.likes.InterestFragment;
import app.util.StatusBarHelper;

import java.util.List;

public class ProfEditInteresActivity extends androidx.appcompat.app.AppCompatActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profedit_interes);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //если вер. андроид ниже 8
			//фиксируем вертикальный режим экрана на всех андроидах до версии 8
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Интересы");

		StatusBarHelper statusHelper = new StatusBarHelper(this);
		statusHelper.setStatusBarTintEnabled(true);
		statusHelper.setNavigationBarTintEnabled(true);
		statusHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

		// The fragment is added only on first creation, because after a restore the fragment
		// manager brings back the existing fragment and replacing it again would rebuild it.
		if (savedInstanceState == null) {
			Fragment f = InterestFragment.newInstance(0);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
		}


	}

	/**
	 * When true, the fallback back path reports RESULT_OK to the caller instead of performing a
	 * plain back navigation.
	 */
	public Boolean returnResultOnBack = false;

	@Override
	public void onBackPressed() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		BackPressHandler handler = null;
		// The loop stops at the first match, so with several handler fragments only the earliest
		// one in getFragments order gets the back press.
		for (Fragment f : fragments) {
			if (f instanceof BackPressHandler) {
				handler = (BackPressHandler) f;
				break;
			}
		}
		if (handler != null) {
			handler.handleBack();
		}
		else {
			if (!returnResultOnBack)
				super.onBackPressed();
			else {
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Respond to the action bar's Up/Home button
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	public interface BackPressHandler {
		void handleBack();
	}

}
