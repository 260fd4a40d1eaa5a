/*
 * Holds a profile screen with three buttons that run database and thread actions. The view is
 * inflated once and reused later. The first button starts a background thread that opens an
 * ActiveAndroid transaction and waits on a shared lock. The second button wakes that thread
 * through the same lock, so pressing it after the first lets the commit happen before the 5 second
 * wait ends. The third button saves a fixed customer record straight away.
 */
package com.velmeren.UI.Modules.UserProfile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;

public class UserProfileFragment extends ModuleDetailFragment {
    public static final String TAG = "testAction";
    /**
     * Shared monitor between the waiting transaction thread and the notify action; both must
     * synchronize on this same object.
     */
    private final Object mLock = new Object();
    private Button mButton3;
    private Button mButton4;
    private Button mButton5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inherited view field caches the inflated layout, so a repeat call returns the same
        // view and its listeners are not attached twice.
        if (view != null) {
            return view;
        } else {
            view = inflater.inflate(R.layout.fragment_user_profile, container, false);
            mButton3 = (Button) view.findViewById(R.id.testButton3);
            mButton4 = (Button) view.findViewById(R.id.testButton4);
            mButton5 = (Button) view.findViewById(R.id.button14);

            mButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    testAction();
                }
            });

            mButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    testAction2();
                }
            });

            mButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    testAction3();
                }
            });


            return view;
        }
    }

    private void testAction3() {
        // Saves a customer with fixed name and phone values, without saving related records.
        DBCustomer customer = DBCustomer.createNew();
        customer.firstName = "Auto";
        customer.lastName = "Auto";
        customer.cellPhone = "123123123";
        customer.saveWithoutRelations();
    }


    private void testAction2() {
        // notifyAll must run while holding mLock, or Java throws IllegalMonitorStateException; it
        // wakes every thread waiting in testAction.
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    private void testAction() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Thread started...");

                // The transaction opens on this worker thread before the wait, so it stays open
                // while the thread blocks.
                ActiveAndroid.beginTransaction();
                Log.i(TAG, "Thread transaction started...");

                try {
                    synchronized (mLock) {
                        // Blocks for at most 5000 ms or until testAction2 notifies; either way
                        // execution goes on to mark the transaction successful.
                        mLock.wait(5000);
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    Log.i(TAG, "Thread transaction commited");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after an exception, so the transaction is always closed; if
                    // setTransactionSuccessful was not reached, it ends without being marked
                    // successful.
                    ActiveAndroid.endTransaction();
                }

                Log.i(TAG, "Thread ended");
            }
        });

        // The thread id is only known once the Thread object exists, so the name is set after
        // construction.
        thread.setName("Transaction-" + thread.getId());
        thread.start();
    }
}
