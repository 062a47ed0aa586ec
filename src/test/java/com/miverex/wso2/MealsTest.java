/*
 * Checks the meals tab of Home and the dinner-order screen it opens, signing in against the
 * servers TestSupport starts. The meal list's adapter is read for twelve rows, and the dinner
 * row's order button starts the order screen with the session token. That screen is then built
 * from the same intent to test its refusal with no option picked and its confirmation once one is.
 */
package com.miverex.wso2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miverex.wso2.activities.DODActivity;
import com.miverex.wso2.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class MealsTest {

    @Test
    public void weekListedAndDinnerOrdered() throws Exception {
        TestSupport.startServers();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.signIn()).setup().get();
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(2).select();
        // The list exists only after the tab at index 2 is selected and its content inflated, so
        // the wait checks both the view and its adapter.
        TestSupport.await(() -> home.findViewById(R.id.meal_list) != null
                && ((ListView) home.findViewById(R.id.meal_list)).getAdapter() != null);
        ListView list = home.findViewById(R.id.meal_list);
        ListAdapter meals = list.getAdapter();
        // stubs/data/meals.json: 12 meals from Monday to Friday; Monday's second is the dinner.
        assertEquals(12, meals.getCount());
        View lunch = meals.getView(0, null, list), dinner = meals.getView(1, null, list);
        // The lunch row's order button is GONE, not just invisible, while the dinner row's is
        // shown.
        assertEquals(View.GONE, lunch.findViewById(R.id.meal_row_order_button).getVisibility());
        assertEquals("Dinner", text(dinner, R.id.meal_row_meal));
        assertEquals("Fried rice", text(dinner, R.id.meal_row_food));
        assertEquals("Green Leaf", text(dinner, R.id.meal_row_provider));
        // The row prints a short month, day and year; with(MONDAY) gives this week's Monday, the
        // dinner row's day.
        assertEquals(LocalDate.now().with(DayOfWeek.MONDAY).format(DateTimeFormatter.ofPattern("MMM dd, yyyy")),
                text(dinner, R.id.meal_row_date));
        View order = dinner.findViewById(R.id.meal_row_order_button);
        assertEquals(View.VISIBLE, order.getVisibility());

        shadowOf(home.getApplication()).clearNextStartedActivities();
        order.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DODActivity.class.getName(), intent.getComponent().getClassName());
        // The order screen gets the same token TestSupport holds for the signed-in session.
        assertEquals(TestSupport.token(), intent.getStringExtra("token"));

        DODActivity dod = Robolectric.buildActivity(DODActivity.class, intent).setup().get();
        RadioGroup options = dod.findViewById(R.id.radioGroupOptions);
        ((RadioGroup) dod.findViewById(R.id.radioGroupOffice)).check(R.id.radioTrace);
        ((EditText) dod.findViewById(R.id.editTextReason)).setText("Release night");
        View submit = dod.findViewById(R.id.submitDODButton);
        // Office and reason are set but no option, so submit shows the Missing Options alert
        // instead of sending.
        submit.performClick();
        assertEquals("Missing Options", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));

        options.check(R.id.radioFish);
        // The missing-options dialog is kept so the wait below can tell a new alert from it.
        Dialog missing = ShadowDialog.getLatestDialog();
        submit.performClick();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != missing);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("DOD Request", text(done.getWindow().getDecorView(), R.id.alertTitle));
        // The confirmation names the picked option, then the office, in brackets; afterwards the
        // options are unchecked, -1 being RadioGroup's no-selection id.
        assertTrue(text(done.getWindow().getDecorView(), android.R.id.message).contains("(Fish, Trace)"));
        assertEquals(-1, options.getCheckedRadioButtonId());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the confirmation finishes the order screen.
        TestSupport.await(dod::isFinishing);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
