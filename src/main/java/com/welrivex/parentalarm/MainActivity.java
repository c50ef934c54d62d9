/*
 * Hosts a BridgeWebView that loads the bundled parent.html page and answers named calls from its
 * JavaScript to read and change alarms and templates, keep one stored string and play a template's
 * audio. Alarm and template state lives in the shared AlarmManagerImpl instance and the stored
 * string in GlobalPreference, so the page holds no state across restarts. At startup the activity
 * also posts the app's version to an update endpoint and, when the reply reports a new version,
 * offers to download the APK. It subscribes to EventBus from onCreate to onDestroy and forwards
 * each SingleTriggerEvent to the page as onJSBridgeAlarmTriggered.
 */
package com.welrivex.parentalarm;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.welrivex.parentalarm.events.SingleTriggerEvent;
import com.welrivex.parentalarm.model.AlarmInfo;
import com.welrivex.parentalarm.model.CheckResult;
import com.welrivex.parentalarm.model.TemplateInfo;
import com.welrivex.parentalarm.model.UpdateApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private BridgeWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, or the
        // framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Registering here pairs with the unregister in onDestroy, so trigger events reach this
        // activity for its whole lifetime.
        EventBus.getDefault().register(this);
        // The permission prompt is asynchronous; onCreate carries on without waiting for the
        // user's answer.
        verifyStoragePermissions(this);
        webView = (BridgeWebView) findViewById(R.id.bridgeWeb);
        // Fallback for messages from the page that are not addressed to a named handler; it logs
        // them and always answers "success".
        webView.setDefaultHandler(new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                super.handler(data, function);
                Log.i(TAG, "DefaultHandler data = " + data);
                function.onCallBack("success");
            }
        });
        // Passing true also drops cached disk files, so the bundled page and its scripts are
        // loaded fresh.
        webView.clearCache(true);
        webView.loadUrl("file:///android_asset/parent.html");

        webView.registerHandler("getAlarmFromWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "Handler = getAlarmFromWeb: " + data);
                // The reply is the alarm collection serialized to JSON text, which the page parses
                // on its side.
                function.onCallBack(JSON.toJSONString(AlarmManagerImpl.getInstance().getAlarms()));
            }

        });

        webView.registerHandler("setAlarmFromWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "Handler = setAlarmFromWeb: " + data);
                // Fastjson fills AlarmInfo by matching JSON keys to its public field names; keys
                // with no matching field are ignored.
                AlarmInfo info = JSON.parseObject(data, AlarmInfo.class);
                AlarmManagerImpl.getInstance().modifyAlarm(info);

                function.onCallBack("success");
            }

        });

        webView.registerHandler("deleteAlarmFromWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "Handler = deleteAlarmFromWeb: " + data);
                // Expects an object such as {"id": "a1"}; a missing key yields a null id, which is
                // passed on as is.
                JSONObject info = JSON.parseObject(data);
                String alarmId = info.getString("id");
                AlarmManagerImpl.getInstance().delAlarm(alarmId);

                function.onCallBack("success");
            }
        });

        webView.registerHandler("setTemplateFromWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "Handler = setTemplateFromWeb: " + data);
                // The payload must be a JSON array of template objects; the whole list is handed
                // over in one call.
                List<TemplateInfo> list = JSONArray.parseArray(data, TemplateInfo.class);
                AlarmManagerImpl.getInstance().setTemplates(list);
                function.onCallBack("success");
            }

        });

        webView.registerHandler("getTemplateFromWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "Handler = getTemplateFromWeb: " + data);
                function.onCallBack(JSON.toJSONString(AlarmManagerImpl.getInstance().getTemplates()));
            }

        });

        webView.registerHandler("setStorageFromWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "Handler = setStorageFromWeb: " + data);

                // The page's data is stored unparsed, as one opaque string under a fixed key.
                GlobalPreference.getInstance().putString("KEY_JS_STORAGE", data);

                function.onCallBack("success");
            }
        });

        webView.registerHandler("getStorageFromWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "Handler = getStorageFromWeb: " + data);
                // Before anything has been stored, the page receives an empty string rather than
                // null.
                String storage = GlobalPreference.getInstance().getString("KEY_JS_STORAGE", "");

                function.onCallBack(storage);
            }
        });

        webView.registerHandler("playTemplateAudioFromWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "Handler = playTemplateAudioFromWeb: " + data);
                // Expects an object such as {"templateId": 3}, and 3 is passed on as the template
                // to play.
                int id = JSON.parseObject(data).getInteger("templateId");

                AlarmManagerImpl.getInstance().playTemplateAudio(id);

                function.onCallBack("success");
            }
        });

        // Any exception from building the client or reading the version name skips the update
        // check; it is only logged.
        try {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(GlobalPreference.getInstance().getString("KEY_UPDATE_BASE_URL", "https://test.parentalarm.example/backend/App/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            // With the Gson converter this map becomes the JSON request body, carrying bundle_id,
            // platform and version keys.
            HashMap<String,String> param=new HashMap<String, String>();
            param.put("bundle_id","com.welrivex.fatherclock");
            param.put("platform","android");
            param.put("version",getVersionName());
            Call<CheckResult> call = retrofit.create(UpdateApi.class).hasNewVersion(param);
            call.enqueue(new Callback<CheckResult>() {
                @Override
                public void onResponse(Call<CheckResult> call, final Response<CheckResult> response) {
                    // The dialog appears only when there is a body, its status is "1" and the
                    // activity is not closing, since a dialog needs a live window.
                    if(response.body() != null && response.body().status.equals("1") && !MainActivity.this.isFinishing()){
                        AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(MainActivity.this);
                        alertDialogBuilder.setTitle("有新版本"+response.body().data.version);
                        alertDialogBuilder.setCancelable(true);
                        alertDialogBuilder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DownloadManager downloadManager = (DownloadManager) MainActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                                // The APK address comes from the same response captured above, so
                                // the download matches the advertised version.
                                String apkUrl = response.body().data.url;
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
                                // The file lands under the public Downloads folder; with a
                                // timestamp of 123456 the name ends in "ParentAlarm-123456.apk",
                                // so repeated downloads never overwrite each other.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, String.format("%s/ParentAlarm-%d.apk", AlarmApplication.getInstance().getStorageDir(), System.currentTimeMillis()));
                                request.setTitle("下载更新");
                                request.setDescription("宝贝闹钟");
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                                //设置可用的网络类型
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                // The system download service runs the transfer independently of
                                // this activity and shows a notification when it completes.
                                downloadManager.enqueue(request);
                            }
                        });
                        alertDialogBuilder.show();
                    }
                }

                @Override
                public void onFailure(Call<CheckResult> call, Throwable t) {
                    // Skipped while the activity is finishing, so no toast is raised over a
                    // closing screen.
                    if(!MainActivity.this.isFinishing()) {
                        Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }catch (Exception e){
            Log.e(TAG, "e: " + e.toString());
        }
    }

    /**
     * MAIN delivery puts the call on the UI thread, where WebView methods must be called.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SingleTriggerEvent event) {
        // Sends no data; the page only needs the signal, and its reply is just logged.
        webView.callHandler("onJSBridgeAlarmTriggered", "", new CallBackFunction() {

            @Override
            public void onCallBack(String data) {
                Log.i(TAG,"Handler = onJSBridgeAlarmTriggered: " + data);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops deliveries to this destroyed activity and drops the reference EventBus held to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Recursively copies an asset path to the file system: for "web" holding "a.html" and "img",
     * it creates newPath, copies web/a.html to newPath/a.html, then recurses into web/img.
     */
    public void copyFilesFromAssets(Context context, String oldPath, String newPath) {
        try {
            String fileNames[] = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {//如果是目录
                File file = new File(newPath);
                file.mkdirs();//如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    copyFilesFromAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {//如果是文件
                // An asset path with no entries is treated as a file; an empty asset directory
                // cannot be opened, and that exception lands in the outer catch.
                InputStream is = context.getAssets().open(oldPath);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(new File(newPath));
                    // Copies in 1024-byte chunks, writing only the byteCount bytes each read
                    // returned.
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                        fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                    }
                    fos.flush();//刷新缓冲区
                } finally {
                    // The finally block closes both streams even when opening or writing the
                    // output fails.
                    is.close();
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only printed; files already copied stay in place and the caller is not
            // told.
            e.printStackTrace();
        }
    }

    /**
     * Request code that identifies this storage request when the permission result is reported
     * back to the activity.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks only the write permission but, when it is missing, asks for read and write together
     * in one prompt.
     */
    public static void verifyStoragePermissions(Activity activity) {

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * The declared exception is the package-lookup failure; in onCreate it aborts the update check
     * through the surrounding catch.
     */
    private String getVersionName() throws Exception{
        //获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        //getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
        return packInfo.versionName;
    }
}
