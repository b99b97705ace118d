package com.talviria.starEvaluation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

/**
 * A five-star rating dialog; four or five stars open the app's page in the store.
 */
public class WarriorStarEvaluation {
    private static WarriorStarEvaluation m_Inst = null;

    public static WarriorStarEvaluation getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorStarEvaluation();
        }
        return m_Inst;
    }

    public void show(final Activity act, boolean cancelable) {
        final RatingBar ratingBar = new RatingBar(act);
        ratingBar.setNumStars(5);
        // A step of 1 keeps the rating whole, so the >= 4 check is met by exactly 4 or 5 stars.
        ratingBar.setStepSize(1);
        LinearLayout layout = new LinearLayout(act);
        layout.setGravity(android.view.Gravity.CENTER);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(act)
                .setTitle("Enjoying the game?")
                .setMessage("Tap the stars to rate us.")
                .setView(layout)
                .setCancelable(cancelable)
                .setNegativeButton("Later", null)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bar starts at 0 stars, so submitting without touching it counts as
                        // below 4.
                        if (ratingBar.getRating() >= 4) {
                            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + act.getPackageName())));
                        }
                    }
                })
                .show();
    }
}
