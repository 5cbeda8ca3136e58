/*
 * Gates entry to MainActivity on a stored privacy-consent flag. onCreate reads the flag and
 * forwards at once if it is set; otherwise it shows the consent dialog after a short delay.
 * Confirming with the box ticked saves the flag, so later launches skip the dialog. Declining or
 * dismissing the dialog unticked finishes the activity.
 */
package vip.jintuan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    /**
     * onCreate reads this preference file and key, and the confirm handler writes them, so both
     * must stay identical.
     */
    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to false, so a fresh install or cleared data shows the dialog.
        boolean hasAgreed = prefs.getBoolean(KEY_PRIVACY_AGREED, false);
        
        if (hasAgreed) {
            // 已经同意过，直接进入主页面
            startMainActivity();
        } else {
            // 首次启动，显示隐私政策弹窗
            new Handler().postDelayed(this::showPrivacyDialog, 100);
        }
    }

    private void showPrivacyDialog() {
        // 创建复选框
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText("我已阅读并同意《服务协议》和《隐私政策》");
        checkBox.setChecked(false);
        checkBox.setTextSize(14);
        
        // 创建可滚动的消息文本视图
        TextView message = new TextView(this);
        String messageText = "欢迎使用示例应用！在使用前，请您仔细阅读 " +
            "<u><a href='https://www.app.example/article/item/1'>《服务协议》</a></u>" +
            " 及 " +
            "<u><a href='https://www.app.example/article/item/2'>《隐私政策》</a></u>" +
            " 各条款，包括但不限于为了更好的向你提供服务，我们需要收集你的信息用于分析和优化应用；我们将严格遵照协议保护您的个人信息与使用安全。您点击同意即代表已知晓并认可全部条款内容。";
        message.setText(android.text.Html.fromHtml(messageText, android.text.Html.FROM_HTML_MODE_LEGACY));
        // LinkMovementMethod makes the anchors from fromHtml clickable; without it the links
        // render but do nothing.
        message.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        message.setMaxHeight(400);
        message.setPadding(40, 20, 40, 20);
        message.setTextSize(14);
        
        // 创建布局容器
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(60, 40, 60, 20);
        layout.addView(message);
        layout.addView(checkBox);
        
        // 创建AlertDialog
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("服务协议和隐私政策");
        builder.setView(layout);
        // Back press and outside touches cannot close the dialog, so only its buttons can.
        builder.setCancelable(false);
        
        // 设置按钮
        builder.setNegativeButton("退出应用", (dialog, which) -> finish());
        // No listener is set here because one is attached after show(), which replaces the default
        // handler so the dialog closes only through the explicit dismiss.
        builder.setPositiveButton("同意并接受", null);
        
        // 显示对话框
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
        
        // 获取确认按钮，并初始时禁用
        android.widget.Button confirmButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        confirmButton.setEnabled(false);
        
        // 监听复选框状态变化
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            confirmButton.setEnabled(isChecked);
        });
        
        // 为确认按钮添加点击事件监听器
        confirmButton.setOnClickListener(v -> {
            if (checkBox.isChecked()) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // apply() persists in the background, but later reads see the new value
                // immediately.
                prefs.edit().putBoolean(KEY_PRIVACY_AGREED, true).apply();
                dialog.dismiss();
                startMainActivity();
            }
        });
        
        // 对话框关闭时若未勾选则退出
        dialog.setOnDismissListener(dialogInterface -> {
            // Runs on every dismissal, including after confirming; the ticked box stops this path
            // from finishing, because startMainActivity already handles that.
            if (!checkBox.isChecked()) {
                finish();
            }
        });
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK starts MainActivity in a fresh task, so this splash screen is
        // left out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
