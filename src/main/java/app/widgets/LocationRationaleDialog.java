package app.widgets;

import Q1.l_2;
import R1.Intrinsics;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class LocationRationaleDialog extends AlertDialog implements View.OnClickListener {

    private Activity activity;
    private final l_2 dismissListener;

    public LocationRationaleDialog(Activity activity, l_2 onDismissed) {
        super(activity);

        Intrinsics.e(onDismissed, "onDismissed");

        this.activity = activity;

        dismissListener = onDismissed;
    }


    @Override
    public void onClick(View v) {
        Intrinsics.e(v, "v");
        dismiss();

        boolean negativeClicked = v.getId() == R.id.negativeButton;

        dismissListener.k(negativeClicked);

        activity = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location_rationale);
        TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
        Button positiveButton = (Button) findViewById(R.id.positiveButton);

        positiveButton.setOnClickListener(this);
        findViewById(R.id.negativeButton).setOnClickListener(this);
    }
}
