/*
 * Custom-layout alert that asks for location access, with positive and negative buttons that both
 * close it and report to a callback. On API level Q and later, when neither fine nor coarse
 * location is granted, onCreate swaps in an HTML message and a positive label from string
 * resources. Otherwise the layout's own texts show. The activity reference is used only for those
 * strings and is cleared after a click.
 */
package app.widgets;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public final class LocationPermissionDialog extends AlertDialog implements View.OnClickListener {

    private Activity activity;
    /**
     * Receives true when the negative button was clicked and false for the positive button.
     */
    private final Function1<? super Boolean, Unit> dismissListener;

    public LocationPermissionDialog(Activity activity, Function1<? super Boolean, Unit> onDismissed) {
        super(activity);

        Intrinsics.checkNotNullParameter(onDismissed, "onDismissed");

        this.activity = activity;

        dismissListener = onDismissed;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // The dialog is dismissed first, so it is already closing when the callback runs.
        dismiss();

        boolean negativeClicked = v.getId() == R.id.negativeButton;

        dismissListener.invoke(Boolean.valueOf(negativeClicked));

        // Releases the activity once a button has been handled.
        activity = null;
    }

    @Override // android.app.AlertDialog
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location_permission);
        TextView messageTextView = findViewById(R.id.messageTextView);
        Button positiveButton = findViewById(R.id.positiveButton);

        int fineLocationState = ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION");
        int coarseLocationState = ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION");
        ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_BACKGROUND_LOCATION");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fineLocationState != PackageManager.PERMISSION_GRANTED && coarseLocationState != PackageManager.PERMISSION_GRANTED) {
            // The resource is read as text and parsed in legacy HTML mode, so markup in it is
            // rendered.
            String message = String.valueOf(activity != null ? activity.getText(R.string.location_permission_always_messageStringResId) : null);

            messageTextView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));

            // Falls back to an empty label when no activity is held or the lookup returns null.
            String positiveText = "";
            if (activity != null) {
                String buttonText = activity.getString(R.string.location_permission_always_positive_button_stringResId);
                if (buttonText != null) {
                    positiveText = buttonText;
                }
            }

            positiveButton.setText(positiveText);
        }

        positiveButton.setOnClickListener(this);
        findViewById(R.id.negativeButton).setOnClickListener(this);
        ImageView imageView = findViewById(R.id.imageView);
        // Clips the image to the shape of its background outline.
        imageView.setClipToOutline(true);
    }
}
