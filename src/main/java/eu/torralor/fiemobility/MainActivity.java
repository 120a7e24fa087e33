package eu.torralor.fiemobility;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.data.ToolsEntry;
import eu.torralor.fiemobility.data.dao.PortalContentItem;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.DocumentModel;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.retrofit.LoginModel;
import eu.torralor.fiemobility.ui.home.HomeRecyclerViewAdapter;
import eu.torralor.fiemobility.ui.home.ViewHolderProfile;
import eu.torralor.fiemobility.ui.privacypolicy.PrivacyPolicyActivity;
import eu.torralor.fiemobility.ui.util.CommonActivity;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Response;

/**
 * The launcher and home screen. Without a stored "email" preference it shows the login form.
 * With one it logs in again by itself. After the login it loads the user, the privacy policy when
 * the user has still to accept it, the app profile and the shared data, then shows the home list:
 * the profile row, the NEWS / SERVICE / TOOLS tabs and the rows of the selected tab.
 */
public class MainActivity extends CommonActivity {

    /**
     * Request code of the gallery pick for the profile photo.
     */
    private static final int PICK_PROFILE_PHOTO = 112;

    /**
     * "NEWS", "SERVICE" or "TOOLS"; read by the tab row when it is bound.
     */
    public String selectedTab = "NEWS";

    RecyclerView homeListView;
    HomeRecyclerViewAdapter homeListAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    View loginForm;
    EditText loginEmail;
    EditText loginPassword;

    /**
     * Set while the privacy policy screen is open. That screen starts this one again when the
     * user proceeds and once more when the acceptance is reported; only the first start goes on.
     */
    private Boolean privacyPolicyShown = false;

    /**
     * For the loads whose result only lands in AppData.
     */
    private final GenericCallback noResult = new GenericCallback() {
        @Override public void onSuccess(Object data) {}
        @Override public void onError(Object error) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setToolbarTitle(R.string.driver_portal);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface light = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        loginForm = findViewById(R.id.loginForm);
        loginEmail = (EditText) findViewById(R.id.loginEmail);
        loginEmail.setTypeface(regular);
        loginPassword = (EditText) findViewById(R.id.loginPassword);
        loginPassword.setTypeface(regular);
        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setTypeface(regular);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogin();
            }
        });

        homeListView = (RecyclerView) findViewById(R.id.homeListView);
        homeListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        homeListView.setLayoutManager(mLayoutManager);
        homeListAdapter = new HomeRecyclerViewAdapter(generateDataProvider(), regular, light, getApplicationContext(), this);
        homeListView.setAdapter(homeListAdapter);

        // whois stores the login host; every call before the next whois goes there too.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs.getString("server", null) != null) {
            DataManager.server = prefs.getString("server", null);
        }
        String email = prefs.getString("email", null);
        if (AppData.getInstance().currentUser != null && AppData.getInstance().appProfile != null) {
            // logged in earlier in this process
            showHome();
        } else if (email == null) {
            showLoginForm();
        } else {
            login(email, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!"PORTAL".equals(AppData.getInstance().currentModule)) {
            AppData.getInstance().currentModule = "PORTAL";
            refreshDrawerUI(true);
        } else {
            refreshDrawerUI(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Back from the privacy policy, which the user has accepted: the flag read from the user
        // record is cleared so that the policy is not shown again, and the start goes on.
        if (privacyPolicyShown) {
            privacyPolicyShown = false;
            AppData.getInstance().privacyPolicyRequired = false;
            loadProfile();
        }
    }

    private void showLoginForm() {
        loginForm.setVisibility(View.VISIBLE);
        homeListView.setVisibility(View.GONE);
    }

    private void showHome() {
        loginForm.setVisibility(View.GONE);
        homeListView.setVisibility(View.VISIBLE);
        refreshDrawerUI(true);
        refreshList();
    }

    private void onClickLogin() {
        String email = loginEmail.getText().toString().trim();
        String password = loginPassword.getText().toString();
        if ("".equals(email) || "".equals(password)) {
            showDialog(R.string.notice, R.string.login_empty_field);
        } else {
            login(email, password);
        }
    }

    /**
     * Finds the login host, then logs in with the password, or without one (autologin) for the
     * stored email. Both send this device's name, so the server knows the device again.
     */
    private void login(final String email, final String password) {
        showLoadingCircle(getResources().getString(R.string.please_wait));
        DataManager.getInstance().whois(email, getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object response) {
                GenericCallback loginCallback = new GenericCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Response<LoginModel> loginResponse = (Response<LoginModel>) response;
                        if (loginResponse.isSuccessful() && loginResponse.body() != null && "1".equals(loginResponse.body().getStatus())) {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("email", email).apply();
                            loadUser(email);
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("email").apply();
                            loginFailed(email, R.string.login_failed);
                        }
                    }

                    @Override
                    public void onError(Object error) {
                        loginFailed(email, R.string.no_connection);
                    }
                };
                if (password != null) {
                    DataManager.getInstance().doLogin(email, password, AppUtil.getDeviceName(), AppUtil.getOSVersion(), loginCallback);
                } else {
                    DataManager.getInstance().doAutoLogin(email, AppUtil.getDeviceName(), AppUtil.getOSVersion(), loginCallback);
                }
            }

            @Override
            public void onError(Object error) {
                loginFailed(email, R.string.no_connection);
            }
        });
    }

    private void loginFailed(String email, int messageRes) {
        hideLoadingCircle();
        loginEmail.setText(email);
        showLoginForm();
        showDialog(R.string.notice, messageRes);
    }

    private void loadUser(final String email) {
        DataManager.getInstance().refreshUser(email, new GenericCallback() {
            @Override
            public void onSuccess(Object response) {
                if (AppData.getInstance().privacyPolicyRequired) {
                    hideLoadingCircle();
                    privacyPolicyShown = true;
                    startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));
                } else {
                    loadProfile();
                }
            }

            @Override
            public void onError(Object error) {
                loginFailed(email, R.string.no_connection);
            }
        });
    }

    private void loadProfile() {
        showLoadingCircle(getResources().getString(R.string.please_wait));
        GenericCallback profileCallback = new GenericCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoadingCircle();
                loadHomeData();
            }

            @Override
            public void onError(Object error) {
                hideLoadingCircle();
                loadHomeData();
            }
        };
        DataManager.getInstance().loadAppProfile(getApplicationContext(), profileCallback);
    }

    /**
     * Shows the home list and loads what it and the module screens read from AppData. The news
     * and service tabs show a loading row until their load has ended.
     */
    private void loadHomeData() {
        AppData.getInstance().newsLoaded = false;
        AppData.getInstance().servicesLoaded = false;
        showHome();

        // country and business unit are shown in the profile row
        GenericCallback profileRowCallback = new GenericCallback() {
            @Override public void onSuccess(Object data) { homeListAdapter.notifyItemChanged(0); }
            @Override public void onError(Object error) {}
        };
        DataManager.getInstance().refreshCountry(getApplicationContext(), profileRowCallback);
        DataManager.getInstance().refreshBusinessUnit(getApplicationContext(), profileRowCallback);
        DataManager.getInstance().refreshAccidentManagementSettings(getApplicationContext(), noResult);

        GenericCallback newsCallback = new GenericCallback() {
            @Override public void onSuccess(Object data) { newsLoaded(); }
            @Override public void onError(Object error) { newsLoaded(); }
        };
        DataManager.getInstance().refreshNews(getApplicationContext(), newsCallback);

        GenericCallback contactsCallback = new GenericCallback() {
            @Override public void onSuccess(Object data) { servicesLoaded(); }
            @Override public void onError(Object error) { servicesLoaded(); }
        };
        DataManager.getInstance().refreshContacts(getApplicationContext(), contactsCallback);

        if (AppData.getInstance().canUseHandoverProtocol()) {
            DataManager.getInstance().loadHandoverForm(getApplicationContext(), noResult);
        }
    }

    private void newsLoaded() {
        AppData.getInstance().newsLoaded = true;
        if ("NEWS".equals(selectedTab)) refreshList();
    }

    private void servicesLoaded() {
        AppData.getInstance().servicesLoaded = true;
        if ("SERVICE".equals(selectedTab)) refreshList();
    }

    private void refreshList() {
        homeListAdapter.updateDataProvider(generateDataProvider());
    }

    private HashMap<String, Object> generateRow(String type, Object obj) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("type", type);
        if (obj != null) row.put("obj", obj);
        return row;
    }

    /**
     * Profile row and tabs, then the selected tab's rows. Empty until the user is loaded, since
     * the profile row reads AppData.currentUser.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> dataProvider = new ArrayList<HashMap<String, Object>>();
        AppData appData = AppData.getInstance();
        if (appData.currentUser == null) return dataProvider;

        dataProvider.add(generateRow("profile", null));
        dataProvider.add(generateRow("tabs", null));
        if ("NEWS".equals(selectedTab)) {
            if (!appData.newsLoaded) {
                dataProvider.add(generateRow("loading", null));
            } else {
                for (PortalContentItem item : appData.news) dataProvider.add(generateRow("news", item));
            }
        } else if ("SERVICE".equals(selectedTab)) {
            if (!appData.servicesLoaded) {
                dataProvider.add(generateRow("loading", null));
            } else {
                for (PortalContentItem item : appData.contacts) dataProvider.add(generateRow("service", item));
            }
        } else if ("TOOLS".equals(selectedTab)) {
            // every enabled module but this home screen
            for (String module : MODULES) {
                if ("PORTAL".equals(module) || !isModuleEnabled(module)) continue;
                ToolsEntry entry = new ToolsEntry();
                entry.module = module;
                entry.image = appData.getModuleImage(module, getResources());
                entry.title = appData.getModuleLabel(module, getResources());
                entry.info = appData.getModuleSubLabel(module, this);
                dataProvider.add(generateRow("tools", entry));
            }
        }
        return dataProvider;
    }

    public void onClickTabButton(String tab) {
        selectedTab = tab;
        refreshList();
    }

    public void onClickTool(ToolsEntry entry) {
        if (entry != null) {
            openModule(entry.module);
        }
    }

    public void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showDialog(R.string.error, R.string.no_app_found);
        }
    }

    /**
     * Offers to pick a new profile photo from the gallery and, when there is one, to remove it.
     */
    public void onClickProfileImage() {
        if (!AppData.getInstance().canAddProfilePhoto()) return;

        ArrayList<String> options = new ArrayList<String>();
        options.add(getResources().getString(R.string.choose_from_gallery));
        if (AppData.getInstance().currentUser.hasProfilePhoto) {
            options.add(getResources().getString(R.string.remove));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_photo)
                .setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            pickProfilePhoto();
                        } else {
                            removeProfilePhoto();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void pickProfilePhoto() {
        if (AppUtil.checkPermission(this)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PROFILE_PHOTO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppUtil.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickProfilePhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PROFILE_PHOTO && resultCode == RESULT_OK && data != null) {
            try {
                Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                // at most 400 px on the longer side, in proportion
                float scale = Math.min(1f, 400f / Math.max(photo.getWidth(), photo.getHeight()));
                Bitmap resized = AppUtil.getResizedBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale));
                saveProfilePhoto(AppUtil.convertBitmapToBase64(resized));
            } catch (Exception e) {
                e.printStackTrace();
                showDialog(R.string.error, R.string.profile_photo_failed);
            }
        }
    }

    private void saveProfilePhoto(final String b64) {
        showLoadingCircle(getResources().getString(R.string.please_wait));
        DataManager.getInstance().saveProfilePhoto(b64, getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoadingCircle();
                // the answer holds the stored photo
                Response<DocumentModel> saved = (Response<DocumentModel>) response;
                if (saved.isSuccessful() && saved.body() != null && saved.body().getContent() != null) {
                    AppData.getInstance().currentUser.hasProfilePhoto = true;
                    AppData.getInstance().profilePhoto = b64;
                    homeListAdapter.notifyItemChanged(0);
                } else {
                    showDialog(R.string.error, R.string.profile_photo_failed);
                }
            }

            @Override
            public void onError(Object error) {
                hideLoadingCircle();
                showDialog(R.string.error, R.string.profile_photo_failed);
            }
        });
    }

    private void removeProfilePhoto() {
        DataManager.getInstance().removeProfilePhoto(getApplicationContext());
        AppData.getInstance().currentUser.hasProfilePhoto = false;
        AppData.getInstance().profilePhoto = null;
        homeListAdapter.notifyItemChanged(0);
    }

    /**
     * Receives the profile photo the profile row has loaded. It is kept in AppData and the row is
     * bound again, now from that copy. Without a photo the row keeps its placeholder and is not
     * bound again, since that would load it once more.
     */
    public void setProfileImage(Bitmap bitmap) {
        if (bitmap != null) {
            AppData.getInstance().profilePhoto = AppUtil.convertBitmapToBase64(bitmap);
            homeListAdapter.notifyItemChanged(0);
        } else {
            RecyclerView.ViewHolder holder = homeListView.findViewHolderForAdapterPosition(0);
            if (holder instanceof ViewHolderProfile) {
                ((ViewHolderProfile) holder).getLogoView().setImageResource(R.drawable.user_circle_icon);
            }
        }
    }
}
