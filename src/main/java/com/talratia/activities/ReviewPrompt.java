/*
 * Asks the user to rate the app through the Play in-app review API or to decline, and records the
 * dismissal date in the app object. The branding primary color, or blue, colors the label and both
 * buttons. The skip switch is tinted gray when off and in that primary color when on. The switch
 * only sets the skipReview flag, which dismissPrompt reads whether the prompt ends from the
 * no-thanks button or after the review request.
 */
package com.talratia.activities;

import com.google.android.gms.tasks.Task;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.branding.StatusBranding;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.talratia.NCIApp;
import com.talratia.R;

import java.util.Date;

public final class ReviewPrompt extends BrandedActivity {
    private SwitchCompat toggle;
    /**
     * Read only in dismissPrompt to pick which date is stored.
     */
    private boolean skipReview;

    @Override
    public void goNext(View v) {
        openStoreInfo(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviewprompt);
        getBackButton().setVisibility(View.GONE);
        TextView inviteLabel = (TextView) findViewById(R.id.invite_label);
        StatusBranding statusBranding = getBranding().statusBranding;
        Integer primaryOrCheckIn = statusBranding != null ? statusBranding.primaryOrCheckIn : null;
        if (primaryOrCheckIn == null) {
            primaryOrCheckIn = Color.BLUE;
        }
        inviteLabel.setTextColor(primaryOrCheckIn.intValue());
        Button rateAppButton = (Button) findViewById(R.id.rate_app_button);
        StatusBranding rateButtonBranding = getBranding().statusBranding;
        Integer rateButtonColor = rateButtonBranding != null ? rateButtonBranding.primaryOrCheckIn : null;
        if (rateButtonColor == null) {
            rateButtonColor = Color.BLUE;
        }
        rateAppButton.setBackgroundColor(rateButtonColor.intValue());
        Button noThanksButton = (Button) findViewById(R.id.no_thanks_button);
        StatusBranding noThanksBranding = getBranding().statusBranding;
        Integer noThanksColor = noThanksBranding != null ? noThanksBranding.primaryOrCheckIn : null;
        if (noThanksColor == null) {
            noThanksColor = Color.BLUE;
        }
        noThanksButton.setTextColor(noThanksColor.intValue());
        this.toggle = (SwitchCompat) findViewById(R.id.skip_review_toggle);
        // The switch starts off, so the gray tint is applied before the listener is attached.
        tintOff();
        SwitchCompat switchCompat = this.toggle;
        if (switchCompat != null) {
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The tint follows the state, so only a checked switch shows the brand color.
                    if (isChecked) {
                        ReviewPrompt.this.skipReview = true;
                        ReviewPrompt.this.tintOn();
                        return;
                    }
                    ReviewPrompt.this.skipReview = false;
                    ReviewPrompt.this.tintOff();
                }
            });
        }
    }

    private final void openStoreInfo(View v) {
        startActivity(new Intent(this, StoreInfo.class));
    }

    /**
     * Records the dismissal in the app object, then closes the screen through onBackPressed.
     */
    private final void dismissPrompt() {
        // A date in the far future keeps the prompt from coming back
        if (this.skipReview) {
            getNciApp().setLastReviewDate(new Date(Long.MAX_VALUE));
        } else {
            getNciApp().setLastReviewDate(new Date());
        }
        onBackPressed();
    }

    private final void tintOff() {
        // SRC_IN keeps the drawable's shape but replaces its color with gray, here on both track
        // and thumb.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.rgb(0xAA, 0xAA, 0xAA), PorterDuff.Mode.SRC_IN);
        SwitchCompat switchCompat = this.toggle;
        if (switchCompat != null) {
            Drawable trackDrawable = switchCompat.getTrackDrawable();
            if (trackDrawable != null) {
                trackDrawable.setColorFilter(colorFilter);
            }
        }
        SwitchCompat switchCompat2 = this.toggle;
        if (switchCompat2 != null) {
            Drawable thumbDrawable = switchCompat2.getThumbDrawable();
            if (thumbDrawable != null) {
                thumbDrawable.setColorFilter(colorFilter);
            }
        }
    }

    private final void tintOn() {
        StatusBranding statusBranding = getBranding().statusBranding;
        Integer primaryOrCheckIn = statusBranding != null ? statusBranding.primaryOrCheckIn : null;
        if (primaryOrCheckIn == null) {
            primaryOrCheckIn = Color.BLUE;
        }
        // Same filter as tintOff but in the brand color, or blue without one.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(primaryOrCheckIn.intValue(), PorterDuff.Mode.SRC_IN);
        SwitchCompat switchCompat = this.toggle;
        if (switchCompat != null) {
            Drawable trackDrawable = switchCompat.getTrackDrawable();
            if (trackDrawable != null) {
                trackDrawable.setColorFilter(colorFilter);
            }
        }
        SwitchCompat switchCompat2 = this.toggle;
        if (switchCompat2 != null) {
            Drawable thumbDrawable = switchCompat2.getThumbDrawable();
            if (thumbDrawable != null) {
                thumbDrawable.setColorFilter(colorFilter);
            }
        }
    }

    public final void onNoThanksTapped(View v) {
        dismissPrompt();
    }

    /**
     * Asks the review manager for a ReviewInfo, then launches the review flow with it from this
     * activity.
     */
    public final void onRateTapped(View v) {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // If the request fails the prompt is dismissed at once; if it succeeds with a null
            // ReviewInfo nothing further happens.
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                if (reviewInfo != null) {
                    Task flow = manager.launchReviewFlow(this, reviewInfo);
                    // The flow's result is not checked, so the version is recorded and the prompt
                    // dismissed whenever the flow finishes.
                    flow.addOnCompleteListener(it -> {
                        NCIApp.Companion.getInstance().setReviewedAppVersion("2.4.5");
                        dismissPrompt();
                    });
                }
                return;
            }
            dismissPrompt();
        });
    }
}
