/*
 * Runs as a bound service that a client drives through messages to its Messenger: one code
 * connects the Google Fit client and subscribes to step recording, one disconnects, and one reads
 * today's step and distance totals. Reads go through readDailyTotal with this service as the
 * result callback, and queryPending keeps a single read in flight, so a steps read is followed by
 * a distance read that onResult starts. stepsSubscribed and distanceSubscribed are set by the
 * status callbacks built in initCallbacks, and onDestroy uses those flags to decide which
 * recordings to cancel.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DailyTotalResult;

import java.util.List;

public class FangcunGooFitnessService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<DailyTotalResult> {

    private GoogleApiClient googleApiClient;
    /**
     * Latest daily totals written by onResult; they keep their last value when a read fails or
     * returns no data points.
     */
    private int todaySteps, todayDistance;
    private Messenger replyMessenger;
    /**
     * queryPending is true from the moment a daily-total read is issued until onResult or
     * onConnected clears it; the two subscribed flags tell unsubscribeFromFitness which recordings
     * to cancel.
     */
    private boolean queryPending, stepsSubscribed, distanceSubscribed;
    private ResultCallback<Status> subscribeStepsCallback, subscribeDistanceCallback, unsubscribeStepsCallback, unsubscribeDistanceCallback;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, which is
     * the main thread, so messages are handled one at a time there.
     */
    private Messenger messenger = new Messenger(new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the first replyTo seen is kept; later messages cannot replace it.
            if (replyMessenger == null && msg.replyTo != null) {
                replyMessenger = msg.replyTo;
            }

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunGooFitnessService , @@@@@@@fitnessServiceMessenger has received new msg from Client,what =" + msg.what + "," + msg.arg1 + "," + msg.arg2);
            }

            switch (msg.what) {
                case 150:
                    googleApiClient.connect();
                    // The subscribe outcome arrives later through subscribeStepsCallback, which
                    // sets stepsSubscribed.
                    subscribeToFitness();
                    break;

                case 151:
                    // This guard makes 151 a no-op when the client was never built or is not
                    // connected.
                    if (googleApiClient != null && googleApiClient.isConnected()) {
                        googleApiClient.disconnect();
                    }
                    break;

                // Both calls share queryPending, so one query is in flight at a time; the distance
                // query also starts from the steps result in onResult.
                case 152:
                    requestTodaySteps();
                    requestTodayDistance();
                    break;
            }
        }
    });


    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService GoogleApiAndFitCallbacks.onConnectionSuspended: cause = " + cause);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService GoogleApiFitCallbacks.onConnected:" + bundle);
        }

        // A fresh connection clears queryPending, so a read left pending across a disconnect
        // cannot block new reads.
        queryPending = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService GoogleApiAndFitCallbacks.onConnectionFailed: result = " + result);
        }
        // After a failed connection both flags are cleared, so onDestroy issues no unsubscribe
        // calls.
        distanceSubscribed = false;
        stepsSubscribed = false;
    }

    @Override
    public void onResult(DailyTotalResult dailyTotalResult) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService GoogleApiAndFitCallbacks.onResult() " + dailyTotalResult);
        }

        // Cleared before the status check, so a failed read still frees the gate for the next
        // request.
        queryPending = false;
        Status status = dailyTotalResult.getStatus();
        // A failed status does nothing beyond releasing the gate.
        if (status.isSuccess()) {
            List<DataPoint> dataPoints = dailyTotalResult.getTotal().getDataPoints();
            if (!dataPoints.isEmpty()) {
                // The result type is told apart by the field of the first data point. Distance
                // only stores the value, while steps stores it and then starts the distance read,
                // which can proceed because queryPending was cleared above.
                if (Field.FIELD_DISTANCE.equals(dataPoints.get(0).getField())) {
                    todayDistance = dataPoints.get(0).getValue(Field.FIELD_DISTANCE).asInt();
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunGooFitnessService distance Updates" + todayDistance);
                    }
                } else if (Field.FIELD_STEPS.equals(dataPoints.get(0).getField())) {
                    todaySteps = dataPoints.get(0).getValue(Field.FIELD_STEPS).asInt();
                    requestTodayDistance();
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunGooFitnessService steps Updates" + todaySteps);
                    }
                }
            } else {
                // An empty total only logs, and the previous values stay in place.
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunGooFitnessService on Result failed" + status.getStatusMessage());
                }
            }
        }
    }

    private void requestTodaySteps() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService getTodayTotalSteps");
        }

        // Without a connected client the request is dropped, not deferred, and queryPending is
        // left as it was.
        if (googleApiClient == null || !googleApiClient.isConnected())
            return;

        // If another read is in flight this call is skipped, so the total is refreshed only by a
        // later request.
        if (!queryPending) {
            queryPending = true;
            Fitness.HistoryApi.readDailyTotal(googleApiClient, DataType.TYPE_STEP_COUNT_DELTA).setResultCallback(this);
        }
    }

    private void requestTodayDistance() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService getTodayTotalDistance");
        }

        if (googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }

        // This is the same gate as the steps read; when called from onResult after a steps result,
        // the gate is already clear.
        if (!queryPending) {
            queryPending = true;
            Fitness.HistoryApi.readDailyTotal(googleApiClient, DataType.TYPE_DISTANCE_DELTA).setResultCallback(this);
        }
    }

    /**
     * Builds the four status callbacks once, from onCreate, before any message can hand them to
     * the Recording API.
     */
    private void initCallbacks() {
        subscribeStepsCallback = new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunGooFitnessService subscribeResultCallback_STEP_COUNT status =" + status.getStatus() + ", message =" + status.getStatusMessage());
                }
                if (status.isSuccess()) {

                    // Both a new subscription and an existing one count as subscribed.
                    stepsSubscribed = true;
                    // -5001: the subscription already existed
                    if (status.getStatusCode() == -5001) {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunGooFitnessService Already subscribed to the Recording API:STEP_COUNT");
                        }
                    } else {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunGooFitnessService Subscribed to the Recording API:STEP_COUNT");
                        }
                    }
                } else {
                    // A failed subscribe leaves steps marked unsubscribed, so onDestroy will not
                    // try to cancel it.
                    stepsSubscribed = false;
                }
            }
        };

        subscribeDistanceCallback = new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunGooFitnessService subscribeResultCallback_DISTANCE status =" + status.getStatus() + ", message =" + status.getStatusMessage());
                }
                // Mirrors the steps callback, except that a failed status leaves
                // distanceSubscribed unchanged.
                if (status.isSuccess()) {
                    distanceSubscribed = true;
                    if (status.getStatusCode() == -5001) {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunGooFitnessService Already subscribed to the Recording API:DISTANCE");
                        }
                    } else {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunGooFitnessService Subscribed to the Recording API:DISTANCE");
                        }
                    }
                }
            }

        };

        unsubscribeStepsCallback = new ResultCallback<Status>() {

            @Override
            public void onResult(Status status) {
                // Only a successful cancel clears the flag; on failure stepsSubscribed stays true.
                if (status.isSuccess()) {
                    stepsSubscribed = false;
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunGooFitnessService Canceled subscriptions! STEP_COUNT ");
                    }
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunGooFitnessService Failed to cancel subscriptions STEP_COUNT");
                    }
                }
            }
        };

        unsubscribeDistanceCallback = new ResultCallback<Status>() {

            @Override
            public void onResult(Status status) {
                // As with steps, only success clears distanceSubscribed; both branches log the
                // same text.
                if (status.isSuccess()) {
                    distanceSubscribed = false;
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunGooFitnessService Canceled subscriptions! DISTANCE ");
                    }
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunGooFitnessService Canceled subscriptions! DISTANCE ");
                    }
                }
            }
        };
    }

    /**
     * Cancels the step and distance subscriptions that are active.
     */
    private void unsubscribeFromFitness() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService unSubscribeToFitness");
        }
        // Each cancel is asynchronous; the matching unsubscribe callback clears the flag later.
        if (stepsSubscribed) {
            Fitness.RecordingApi.unsubscribe(googleApiClient, DataType.TYPE_STEP_COUNT_DELTA).setResultCallback(unsubscribeStepsCallback);
        }
        if (distanceSubscribed) {
            Fitness.RecordingApi.unsubscribe(googleApiClient, DataType.TYPE_DISTANCE_DELTA).setResultCallback(unsubscribeDistanceCallback);
        }
    }

    private void subscribeToFitness() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService subscribeToFitness");
        }
        Fitness.RecordingApi.subscribe(googleApiClient, DataType.TYPE_STEP_COUNT_DELTA).setResultCallback(subscribeStepsCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService onBind");
        }
        // Every bind returns the same Messenger, so all clients share one handler and one stored
        // replyMessenger.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunGooFitnessService onCreate");
        }
        // The flags start cleared. initCallbacks must run before any bind can deliver a message
        // that subscribes, because subscribeToFitness passes subscribeStepsCallback.
        queryPending = false;
        stepsSubscribed = false;
        distanceSubscribed = false;
        initCallbacks();
        // The client is built here but not connected; connecting waits for the client's connect
        // message. useDefaultAccount uses the device's default Google account, and the activity
        // read/write scope covers both the history reads and the recording subscriptions.
        googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.RECORDING_API)
                .addScope(Fitness.SCOPE_ACTIVITY_READ_WRITE)
                .useDefaultAccount()
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Here should make sure stop receiving TodaySteps Data
        unsubscribeFromFitness();
    }
}
