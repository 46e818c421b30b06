/*
 * Custom-layout alert about location use whose texts come entirely from the layout. Either button
 * dismisses it, reports true to the callback when the negative button was clicked and false
 * otherwise, then releases the activity reference.
 */
package app.widgets;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class LocationRationaleDialog extends AlertDialog implements View.OnClickListener {

    private Activity activity;
    private final Function1<? super Boolean, Unit> dismissListener;

    public LocationRationaleDialog(Activity activity, Function1<? super Boolean, Unit> onDismissed) {
        super(activity);

        Intrinsics.checkNotNullParameter(onDismissed, "onDismissed");

        this.activity = activity;

        dismissListener = onDismissed;
    }


    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Dismissed before the callback runs, so a callback that opens another dialog doesn't
        // stack it over this one.
        dismiss();

        boolean negativeClicked = v.getId() == R.id.negativeButton;

        dismissListener.invoke(negativeClicked);

        activity = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location_rationale);
        TextView messageTextView = findViewById(R.id.messageTextView);
        Button positiveButton = findViewById(R.id.positiveButton);

        // Both buttons share onClick, which tells them apart only by view id.
        positiveButton.setOnClickListener(this);
        findViewById(R.id.negativeButton).setOnClickListener(this);
    }
}
