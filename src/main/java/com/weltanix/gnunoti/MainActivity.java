package com.weltanix.gnunoti;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    // 보드 테이블 변수.
    private String tbl1;
    private String tbl2;
    private String tbl3;

    // 연동 주소 변수.
    private String url;
    private String term;
    private  int numInt;
    public String status;

    private SharedPreferences appDatatable;
    private SharedPreferences appData;

    // view 변수.
    private TextView urltext;
    private TextView intervaltxt;
    private TextView table1txt;
    private TextView table2txt;

    private Switch sw;
    private ToggleButton sw1;
    /**
     * Holds "on" or "off". createNotification compares it, so it must be set before the first
     * reply arrives; onCreate does this by starting sw1 checked.
     */
    private String check;
    private String board;

    // 설정 변수.
    private EditText edit_url;
    private EditText edit_interval;
    private EditText edit_table1;
    private EditText edit_table2;
    private EditText edit_check1;

    // 버튼 변수.
    private Button remove;
    private Button create;

    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        urltext = findViewById(R.id.urltext);
        table1txt = findViewById(R.id.table1);


        sw = findViewById(R.id.switch1);
        sw1 = findViewById(R.id.switch2);

        //설정창 연결
        edit_url = findViewById(R.id.edit_url);
        edit_table1 = findViewById(R.id.edit_table1);


        // 설정 버튼 누를 시 이벤트 처리.
        Button saveButton = findViewById(R.id.save);


        // 로컬 저장소
        appData = getSharedPreferences("appData", MODE_PRIVATE);

        // 저장된 url 값이 있다면 불러와서 url 변수에 삽입함. 없다면 빈 값.
        url = appData.getString("url", "");
        tbl1 = appData.getString("table1", "");

        //textview에 저장된 값을 추가.
        urltext.setText(url);
        table1txt.setText(tbl1);

        //저장된 값을 edittext에 보여줌.
        edit_url.setText(url);
        edit_table1.setText(tbl1);



        boolean hasUrl = !url.equals("");
        // url 설정 및 확인.
        if (!url.contains("http://") && !url.contains("https://")) {
            url = "http://" + url;
        }
        // Only warns here. RequestAsync posts nothing while the url does not match.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            Toast.makeText(this, "그누 경로를 정확하게 입력하세요.", Toast.LENGTH_LONG).show();
        }


        //스위치 상태 지정.
        sw.setChecked(false);
        sw1.setChecked(true);
        if(sw1.isChecked())
            check="on";

        // The toggle has no text state of its own here; its background image is the only visible
        // sign of on or off.
        sw1.setBackgroundDrawable(getResources().getDrawable(R.drawable.audioon));
        sw1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sw1.isChecked()){
                    check = "on";
                    sw1.setBackgroundDrawable(getResources().getDrawable(R.drawable.audioon));
                }
                else{
                    check = "off";
                    sw1.setBackgroundDrawable(getResources().getDrawable(R.drawable.audioff));
                }
            }
        });

        // 경로와 테이블이 저장되어 있다면 백그라운드 모니터 시작.
        if (hasUrl && !tbl1.equals("") ) {
            timer  = new Timer();
                // Runs on the Timer's own thread, first at once and then every 50000 ms. sw is
                // read on each tick, so turning it off pauses requests without cancelling the
                // timer. onDestroy cancels it.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (sw.isChecked()) {
                            RequestAsync task = new RequestAsync();
                            task.execute();
                        }
                    }
                }, 0, 50000); // 50초 간격
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save();
                }
            });
        } else {
            // A toast appears only when exactly one of the two values is set; with both empty
            // nothing is shown.
            if (!hasUrl && !tbl1.equals("")) {
                Toast.makeText(this, "그누 경로를 입력하세요.", Toast.LENGTH_LONG).show();
            }
            if (tbl1.equals("") && hasUrl) {
                Toast.makeText(this, "테이블을 입력하세요.", Toast.LENGTH_LONG).show();
            }
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // timer stays null when monitoring was never started, as when url or table was empty at
        // launch.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    //notification 제작. 내용은 "제목&&본문" 형식.
    private void createNotification(final String content) {


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setSmallIcon(R.drawable.ic_stat_name);
        // "New post&&Body" gives title "New post" and text "Body". Without "&&" the whole reply is
        // the title, and parts after the second are dropped.
        String contents[] = content.split("&&");

        builder.setContentTitle(contents[0]);
        if (contents.length > 1) {
            builder.setContentText(contents[1]);
        }

        builder.setColor(Color.RED);

        if(check.equals("on")) {
            Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            builder.setSound(soundUri);
        }
        else
            builder.setSound(null);
        builder.setAutoCancel(true);


        // 오레오 이상은 반드시 채널 설정을 해줘야 알림이 표시됨
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id must equal the "default" id given to the builder. The same channel is
        // created again on each notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "default";
            String channelName = "기본 채널";
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // 현재 시각(초)을 알림 id로 사용.
        Date now = new Date();
        // Whole seconds since the epoch, reduced to fit an int id: 5,000 ms gives id 5. Two
        // replies within the same second share an id, so the later one replaces the earlier.
        long current = now.getTime()/1000%Integer.MAX_VALUE;
        notificationManager.notify((int) current, builder.build());
    }


    private void save() {
        SharedPreferences.Editor editor = appData.edit();
        // user가 변경한 값 저장
        editor.putString("url", edit_url.getText().toString().trim());
        editor.putString("table1", edit_table1.getText().toString().trim());
        editor.apply();

        load();
    }

    //로컬에 저장된 값 불러오는 함수.
    private String load() {
        // These fields are the ones RequestAsync reads, so the next poll uses the saved address
        // and table.
        url = appData.getString("url", "");
        tbl1 = appData.getString("table1", "");

        //textview에 저장된 값을 추가.
        urltext.setText(url);
        table1txt.setText(tbl1);


        // url 설정 및 확인.
        if (!url.contains("http://") && !url.contains("https://")) {
            url = "http://" + url;
        }
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            Toast.makeText(this, "그누 경로를 정확하게 입력하세요.", Toast.LENGTH_LONG).show();
        }

        return url;
    }
    /**
     * Returns null when url fails the web-address pattern, the server reply on success, or
     * "Exception: " plus the message if building the JSON or sending fails.
     */
    public class RequestAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {

            try {
                JSONObject jObject = new JSONObject();
                jObject.put("table", tbl1);

                if (!Patterns.WEB_URL.matcher(url).matches()) {
                    return null;
                }
                return RequestHandler.sendPost(url + "/new.php", jObject);
            } catch (Exception e) {
                // This text is longer than two bytes, so onPostExecute turns it into a
                // notification titled with the error.
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Replies of two bytes or less, such as "[]" or "{}", produce no notification; the
            // length is counted in bytes of the platform's default charset.
            if (result != null && !result.equals("") && result.getBytes().length > 2) {
                createNotification(result);
            }

        }
    }


}
