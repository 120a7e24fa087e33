package eu.torralor.fiemobility.ui.util;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.PortalContentItemAttachment;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.DocumentModel;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * BaseActivity plus what the module screens share: a loading circle, a notice dialog and the
 * opening of a portal attachment in an external viewer.
 */
public class CommonActivity extends BaseActivity {

    private ProgressDialog progressDialog;

    /**
     * Shows the one loading circle of this screen with the message, or only changes the message
     * when it is already showing.
     */
    public void showLoadingCircle(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * May be called any number of times, also when no circle was ever shown.
     */
    public void hideLoadingCircle() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showDialog(int titleRes, int messageRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageRes)
                .setTitle(titleRes);

        AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Loads a portal attachment, writes it to the cache dir under the extension of its file name
     * (pdf when it has none) and hands it to a viewer through the FileProvider.
     */
    public void openDoc(final PortalContentItemAttachment attachment) {
        showLoadingCircle(getResources().getString(R.string.loading_data));
        DataManager.getInstance().loadDocument("CONTENT_ATTACHMENT", attachment.id.toString(), getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoadingCircle();
                String base64Content = response instanceof DocumentModel ? ((DocumentModel) response).getContent() : null;
                if (base64Content == null || base64Content.equals("")) {
                    showDialog(R.string.error, R.string.error_opening_doc);
                    return;
                }

                String extension = "pdf";
                String filename = attachment.filename != null ? attachment.filename : "";
                int dot = filename.lastIndexOf('.');
                if (dot >= 0 && dot < filename.length() - 1) {
                    extension = filename.substring(dot + 1).toLowerCase();
                }
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType == null) {
                    mimeType = "application/pdf";
                }

                try {
                    File tempFile = File.createTempFile("news-att", "." + extension, getApplicationContext().getCacheDir());
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    fos.write(Base64.decode(base64Content, Base64.DEFAULT));
                    fos.close();

                    Uri path = FileProvider.getUriForFile(getApplicationContext(), "eu.torralor.fiemobility", tempFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    showDialog(R.string.error, R.string.no_app_found);
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialog(R.string.error, R.string.error_opening_doc);
                }
            }

            @Override
            public void onError(Object error) {
                hideLoadingCircle();
                showDialog(R.string.error, R.string.error_opening_doc);
            }
        });
    }
}
