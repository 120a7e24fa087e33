/*
 * Lets the user change the account password. onClickSave checks the three inputs on the device and
 * sends the change through DataManager only when all are filled and the new password is typed the
 * same twice. A loading circle shows until the answer comes. The callback then shows a
 * confirmation whose OK closes the screen, a notice that the change was refused, or a connection
 * error.
 */
package eu.torralor.fiemobility.ui.settings.password;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.ChangePasswordModel;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;

/**
 * Changes the password: the current one (it is never stored, so it is typed here), the new one and
 * the new one again. Closes after the server has confirmed the change.
 */
public class PasswordActivity extends CommonActivity {

    /**
     * The three inputs are found in onCreate and read by onClickSave, so onClickSave can only run
     * after onCreate has set them.
     */
    EditText passwordOld;
    EditText passwordNew;
    EditText passwordRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        setToolbarTitle(R.string.change_password);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        // One font is loaded once and shared by the three inputs and the button.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        passwordOld = (EditText) findViewById(R.id.passwordOld);
        passwordOld.setTypeface(font);
        passwordNew = (EditText) findViewById(R.id.passwordNew);
        passwordNew.setTypeface(font);
        passwordRepeat = (EditText) findViewById(R.id.passwordRepeat);
        passwordRepeat.setTypeface(font);

        Button saveButton = (Button) findViewById(R.id.passwordSaveButton);
        saveButton.setTypeface(font);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickSave();
            }
        });
    }

    private void onClickSave() {
        String oldPassword = passwordOld.getText().toString();
        String newPassword = passwordNew.getText().toString();
        // The empty check comes first, so a new "abc" with an empty repeat gives
        // password_empty_field, not the mismatch notice. A field holding only spaces counts as
        // filled.
        if ("".equals(oldPassword) || "".equals(newPassword) || "".equals(passwordRepeat.getText().toString())) {
            showDialog(R.string.notice, R.string.password_empty_field);
        } else if (!newPassword.equals(passwordRepeat.getText().toString())) {
            showDialog(R.string.notice, R.string.password_mismatch);
        } else {
            // Shown before the request, so that either callback has a circle to hide.
            showLoadingCircle(getResources().getString(R.string.please_wait));
            DataManager.getInstance().changePassword(oldPassword, newPassword, getApplicationContext(), new GenericCallback() {
                @Override
                public void onSuccess(Object result) {
                    // Hidden first in both callbacks, so no circle stays up behind the dialog that
                    // follows.
                    hideLoadingCircle();
                    // the body is null on an error status
                    if (result != null && "1".equals(((ChangePasswordModel) result).getStatus())) {
                        // Only status "1" counts as changed. "0", any other text or a null status
                        // goes to password_not_changed.
                        showSuccessDialog();
                    } else {
                        showDialog(R.string.notice, R.string.password_not_changed);
                    }
                }

                @Override
                public void onError(Object error) {
                    hideLoadingCircle();
                    // Every error is reported as a lost connection, whatever its kind.
                    showDialog(R.string.error, R.string.no_connection);
                }
            });
        }
    }

    /**
     * OK closes this screen.
     */
    private void showSuccessDialog() {
        // Built on this activity rather than the application context, since a dialog needs an
        // activity's window.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.password_changed)
                .setTitle(R.string.notice);

        AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The screen closes only on OK, so the user sees the confirmation before it goes.
                finish();
            }
        });
        dialog.show();
    }
}
