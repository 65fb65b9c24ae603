/*
 * Lists the client's bookings ten at a time, loading each page in the background as the user
 * scrolls. onCreate loads the page at offset 0. rides() fetches a page in an AsyncTask, turns each
 * booking into a styled text row, and appends the rows to one list on the main thread. A scroll
 * listener asks for the next offset once the last row is fully shown. The ride counter and the
 * flag make sure only one page loads at a time and that paging stops after offset 190.
 */
package moj.taxi.touchngo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import moj.taxi.touchngo.API.ApiCaller;
import moj.taxi.touchngo.API.Client;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rides extends Activity {

    /**
     * Looked up again after each page loads, in onPostExecute.
     */
    ListView lv;
    Button close;
    SharedPreferences sharedPreferences;
    /**
     * Offset of the next page to request.
     */
    int ride = 0;
    /**
     * True while a page is being fetched; it blocks scroll-triggered loads.
     */
    boolean flag = false;
    /**
     * Holds every page loaded so far. The list's one adapter shows this same list.
     */
    ArrayList rides = new ArrayList();

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.rides);

        // The same permissive StrictMode policy as Home's; rides() makes its requests off the main
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            // ride is still 0 here, so this loads the first page.
            rides(ride);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Fetches bookings starting at offset x off the main thread and then appends them to rides on
     * it. The first call uses offset 0. Each call raises ride by 10 before the request, whether or
     * not the request succeeds, and flag is set until the page is shown.
     */
    public void rides(final int x) throws JSONException {
        // ride is raised before the request so it already holds the next offset: rides(0) sets it
        // to 10, and the next scroll calls rides(10).
        ride += 10;
        flag = true;
        sharedPreferences = getSharedPreferences("moj.taxi.touchngo", MODE_PRIVATE);

        // The URL is built on the calling thread from the Client's stored ids, with the session id
        // as a query parameter.
        final String s =ApiCaller.API_URL + "/clients/" + Client.getInstance().clientID() + "/booking/?session_id=" + Client.getInstance().sessionID() + "&offset="+x;
        // Rows are collected here in the background. The shared rides list is changed only in
        // onPostExecute, on the main thread, so the adapter's list never changes from another
        // thread.
        final ArrayList page = new ArrayList();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String address = null;
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(s);
                String text = "";

                Log.e("ermi", "ermi offset=" + x);

                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();

                    text = EntityUtils.toString(httpEntity);
                    // A JSONException here or in the loop ends the page with the rides read so
                    // far.
                    JSONArray object = new JSONArray(text);


                    for(int i=0; i<object.length(); i++) {
                        JSONObject obj = object.getJSONObject(i);

                        boolean accepted = false;
                        String message = getResources().getString(R.string.notAcceptedRide);

                        String color ="#3ac94b";


                        // Accepted and completed gives green with acceptedRide, accepted but not
                        // completed gives orange with activeRide, and not accepted keeps green
                        // with notAcceptedRide.
                        if (obj.getString("accepted").equals("1")) {
                            accepted = true;
                        }

                        if (accepted) {
                            if(obj.getString("completed").equals("1")) {
                                message = getResources().getString(R.string.acceptedRide);
                            } else {
                                color = "#FF8C00";
                                message = getResources().getString(R.string.activeRide);
                            }
                        }


                        // The address arrives URL-encoded; "Ilica+1" decodes to "Ilica 1".
                        address = URLDecoder.decode(obj.getString("address"), "UTF-8");

                        // Html.fromHtml returns styled text, and ArrayAdapter shows a CharSequence
                        // item as is, so the bold and colour survive in each row.
                        page.add(Html.fromHtml("<small style='text-align:right;'>" + obj.getString("created_at") + "</small>" +
                                "<br>" + getResources().getString(R.string.originAdress) + " <b>" + address + "</b>" +
                                "<br>" +  getResources().getString(R.string.rideStatus) + " <b><font color='" + color + "'>"+ message + "</font></b>" + "<br>" + getResources().getString(R.string.taxi) + " <b>" + obj.getString("taxi_nr") + "</b>"));
                    }


                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs even when the page failed or was empty, so the flag clears and a later
                // scroll to the bottom can request the next offset.
                rides.addAll(page);
                flag = false;
                lv = findViewById(R.id.list);

                // The adapter is created once, around rides itself, so later pages only need a
                // change notification.
                if (lv.getAdapter() == null) {
                    ArrayAdapter adapter = new ArrayAdapter(Rides.this,
                            R.layout.list, rides);
                    lv.setAdapter(adapter);
                    lv.setSelectionAfterHeaderView();
                } else {
                    ((ArrayAdapter) lv.getAdapter()).notifyDataSetChanged();
                }


                /*
                    Event on scroll
                 */

                Rides.this.lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                        // A new listener replaces the previous one after each page. The test
                        // passes only when the last adapter item is the last visible row and that
                        // row's bottom edge lies within the list's height, meaning it is fully on
                        // screen.
                        if (Rides.this.lv.getLastVisiblePosition() == lv.getAdapter().getCount() - 1 &&
                                Rides.this.lv.getChildCount() > 0 &&
                                Rides.this.lv.getChildAt(Rides.this.lv.getChildCount() - 1).getBottom() <= lv.getHeight()) {

                            // Caps paging at offsets 0, 10, … 190, which is at most 20 requests. After
                            // that ride is 200. No page is asked for while one is loading.
                            if (ride < 200 && !flag) {
                                try {

                                    // Passes the current value of ride, which rides() raised when
                                    // the previous page was requested.
                                    rides(ride);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                    }
                });
            }
        }.execute();
    }
}
