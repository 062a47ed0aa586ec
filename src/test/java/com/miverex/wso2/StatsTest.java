package com.miverex.wso2;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.miverex.wso2.activities.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Test
    public void gaugesAndValuesFromQuarterStats() throws Exception {
        TestSupport.startServers();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.signIn()).setup().get();
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(3).select();
        // The view is null until the tab's content is inflated and empty until the stats arrive,
        // so both are checked.
        TestSupport.await(() -> home.findViewById(R.id.subCusValue) != null
                && text(home, R.id.subCusValue).length() > 0);

        JSONObject q;
        // Read from the test classpath with try-with-resources; a missing resource gives a null
        // stream and readAllBytes throws.
        try (InputStream in = getClass().getResourceAsStream("/stubs/data/settings.json")) {
            q = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("quarter");
        }
        // The ARR gauge expects (arr - exit) / (target - exit) * 100 cast to int. For example arr
        // 5, exit 4, target 6 gives 50. The cast drops the fraction, so 49.9 gives 49.
        double arr = q.getDouble("arr"), exit = q.getDouble("arr_exit"), target = q.getDouble("arr_target");
        double pso = q.getDouble("pso"), psoTarget = q.getDouble("pso_target");
        // ARR progress runs from the exit value to the target; PSO from zero.
        gauge(home, R.id.arrGauge, (int) ((arr - exit) / (target - exit) * 100));
        // The PSO gauge is a plain share: pso 3 of target 4 gives 75.
        gauge(home, R.id.psoGauge, (int) (pso / psoTarget * 100));
        // Values show two decimals plus " M", so 12.5 must read "12.50 M"; String.format uses the
        // JVM's default locale for the decimal mark.
        assertEquals(String.format("%.2f M", arr), text(home, R.id.textArrTodayValue));
        assertEquals(String.format("%.2f M", target), text(home, R.id.textArrTargetValue));
        assertEquals(String.format("%.2f M", pso), text(home, R.id.textPsoTodayValue));
        assertEquals(String.format("%.2f M", psoTarget), text(home, R.id.textPsoTargetValue));
        // The customer counts are shown as bare integers; + "" turns the fixture's int into the
        // expected text.
        assertEquals(q.getInt("total_customers") + "", text(home, R.id.textTotCusValue));
        assertEquals(q.getInt("subscription_customers") + "", text(home, R.id.subCusValue));
    }

    private static void gauge(HomeActivity home, int id, int progress) {
        CircleProgressBar bar = home.findViewById(id);
        // Max is expected to be 100, so the progress compared below is a percentage.
        assertEquals(100, bar.getMax());
        assertEquals(progress, bar.getProgress());
    }

    private static String text(HomeActivity home, int id) {
        // Assumes the view with this id is a TextView; anything else throws ClassCastException.
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
