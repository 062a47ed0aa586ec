package com.miverex.wso2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.miverex.wso2.activities.TravelActivity;
import com.miverex.wso2.adapters.TravelAdapter;
import com.miverex.wso2.models.Flight;
import com.miverex.wso2.models.Travel;
import com.miverex.wso2.uitls.LocalDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 13: trips and flights, opened as Home's more grid does. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {

    private TravelActivity activity;
    private ExpandableListView list;

    private void open(String pin) {
        // The pin can be null, and then the API refuses the load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelActivity.class)
                .putExtra("validated-pin", pin);
        activity = Robolectric.buildActivity(TravelActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.travelListView);
    }

    /** Flight numbers per trip, as the list's adapter holds them. */
    private String shown() {
        List<List<String>> trips = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Before any adapter is set the loop does not run, and the result is "[]", the same as for
        // an empty adapter.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            List<String> flights = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                flights.add(((Flight) adapter.getChild(g, c)).getFlightNumber());
            }
            trips.add(flights);
        }
        // List.toString gives text such as "[[SQ 469, SQ 468]]": one inner list per trip, flights
        // in adapter order.
        return trips.toString();
    }

    private View row(int flat) {
        // Idling the main looper first lets layout catch up after an expand or click.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible children. For example, flat position 1 with first visible
        // position 0 is child 1.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsSwitchesExpandsAndSearches() throws Exception {
        String pin = TestSupport.signedInPin();
        open(pin);
        // Current trips only at first: the trip that has landed is left out.
        TestSupport.await(() -> shown().equals("[[SQ 469, SQ 468]]"));
        assertEquals("Singapore", text(row(0), R.id.travel_header_row_text));

        Switch current = activity.findViewById(R.id.current_flights_switch);
        // Turning the switch off also shows trips that have landed, and the landed Dubai trip
        // sorts first.
        current.performClick();
        TestSupport.await(() -> shown().equals("[[UL 225, EK 29], [SQ 469, SQ 468]]"));
        // The switch choice is saved in LocalDataManager.
        assertFalse(LocalDataManager.getShowCurrentFlights());
        assertEquals("Dubai", text(row(0), R.id.travel_header_row_text));

        // Tapping the first flight of the first trip expands it.
        list.expandGroup(0);
        // With group 0 expanded, flat position 1 is that trip's first flight.
        assertEquals("CMB", text(row(1), R.id.travel_depature_col));
        // performItemClick expands the flight row; the row is read again afterwards because the
        // click may rebuild its view.
        list.performItemClick(row(1), 1, 0);
        View flight = row(1);
        assertEquals("Colombo", text(flight, R.id.depature_city));
        assertEquals("United Arab Emirates", text(flight, R.id.arrival_country));
        assertEquals("4H 30min", text(flight, R.id.duration));

        // Clears the app-wide list of started activities so that the next started activity is the
        // search.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        flight.findViewById(R.id.google_button).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The space in the flight number is encoded as "+" in the query.
        assertEquals("https://www.google.com/search?q=UL+225", search.getDataString());

        // The choice is kept for the next visit.
        open(pin);
        // The reopened switch is unchecked because the stored choice from the earlier click was
        // restored.
        assertFalse(((Switch) activity.findViewById(R.id.current_flights_switch)).isChecked());
        TestSupport.await(() -> shown().equals("[[UL 225, EK 29], [SQ 469, SQ 468]]"));
    }

    @Test
    public void failedLoadShowsNoTrips() throws Exception {
        TestSupport.startServers();
        open(null); // not signed in: the API refuses
        View noData = activity.findViewById(R.id.noDataLabel);
        // A failed load still sets an adapter, just an empty one, so waiting for the adapter marks
        // the end of the load.
        TestSupport.await(() -> list.getExpandableListAdapter() != null);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals("[]", shown());

        // A trip whose flights are all missing still gets a header row, an empty one.
        List<Travel> trips = new ArrayList<>();
        trips.add(Travel.travelWithObject(new JSONObject("{\"travel_id\": \"T9\", \"flights\": []}")));
        // Passing a null convertView makes the adapter inflate a new header row.
        View header = new TravelAdapter(activity, trips).getGroupView(0, false, null, list);
        assertEquals("", text(header, R.id.travel_header_row_text));
    }
}
