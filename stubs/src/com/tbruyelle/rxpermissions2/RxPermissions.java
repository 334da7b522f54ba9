/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry serves. It asks the
 * Activity: permissions already granted answer at once; the others are requested from the system
 * through a headless fragment, and answered from the user's reply in its
 * onRequestPermissionsResult.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissionsStandIn";
    private static final int REQUEST_CODE = 42;
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** One Boolean: true only when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).toList().toObservable().map(new Function<List<Permission>, Boolean>() {
            @Override
            public Boolean apply(List<Permission> list) {
                for (Permission p : list) {
                    if (!p.granted) {
                        return false;
                    }
                }
                // With no permissions asked, this gives false; the library instead throws
                // IllegalArgumentException for an empty permission list.
                return !list.isEmpty();
            }
        });
    }

    /** One Permission for each permission asked, in the order asked. */
    public Observable<Permission> requestEach(final String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            List<Permission> answers = new ArrayList<>();
            for (String p : permissions) {
                answers.add(new Permission(p, true, false));
            }
            return Observable.fromIterable(answers);
        }
        final RequestFragment fragment = fragment();
        final PublishSubject<Map<String, Permission>> replies = PublishSubject.create();
        // The fragment holds only one reply subject. A second request made before the first reply
        // replaces it, and the first Observable then never emits; the library keeps one subject
        // per permission.
        fragment.pending = replies;
        Observable<Permission> result = replies.take(1).flatMap(new Function<Map<String, Permission>, Observable<Permission>>() {
            @Override
            public Observable<Permission> apply(Map<String, Permission> reply) {
                List<Permission> answers = new ArrayList<>();
                for (String p : permissions) {
                    Permission answer = reply.get(p);
                    answers.add(answer != null ? answer : new Permission(p, true, false));
                }
                return Observable.fromIterable(answers);
            }
        });
        // The system request is made here, when requestEach is called, while the library asks only
        // once the returned Observable is subscribed.
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        return result;
    }

    private RequestFragment fragment() {
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    /** Headless fragment that receives the system's answer. */
    public static class RequestFragment extends Fragment {
        PublishSubject<Map<String, Permission>> pending;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || pending == null) {
                return;
            }
            Map<String, Permission> reply = new HashMap<>();
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                reply.put(permissions[i], new Permission(permissions[i], granted,
                        !granted && shouldShowRequestPermissionRationale(permissions[i])));
            }
            PublishSubject<Map<String, Permission>> subject = pending;
            pending = null;
            subject.onNext(reply);
            subject.onComplete();
        }
    }
}
