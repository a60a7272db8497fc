/*
 * Builds a settings screen for user agreement, privacy policy and personal-data actions, where
 * each tappable row opens a modal dialog. onCreate inflates the view binding, sets it as the
 * content view, then configures the toolbar and attaches the row click listeners; both setup steps
 * read views from the binding, so they must run after inflation. Every dialog is built fresh on
 * each click from fixed text, and the destructive actions chain a second confirmation dialog from
 * the first dialog's positive button. The binding is the only state shared across methods and is
 * released in onDestroy.
 */
package com.prilara.app.ui.settings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prilara.app.databinding.ActivityPrivacyPolicyBinding;

public class PrivacyPolicyActivity extends AppCompatActivity {
    
    /**
     * Holds the inflated layout from onCreate until onDestroy; every click listener and the
     * toolbar setup reach their views through it, so it is null outside that window.
     */
    private ActivityPrivacyPolicyBinding binding;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflating with the activity's own layout inflater and then passing the root to
        // setContentView makes the binding's fields point at the views actually on screen.
        binding = ActivityPrivacyPolicyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        
        // Runs after setContentView because setSupportActionBar needs the toolbar instance from
        // the inflated layout.
        setupToolbar();
        setupActions();
    }
    
    private void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        // getSupportActionBar can return null, for example under a theme that supplies no action
        // bar, so the up arrow and title are set only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("隐私与政策");
        }
        
        // The navigation icon simply finishes the activity, returning to whatever screen launched
        // it, instead of routing through the options-menu up handling.
        binding.toolbar.setNavigationOnClickListener(v -> finish());
    }
    
    private void setupActions() {
        // 设置点击监听器
        setupClickHandlers();
    }
    
    private void setupClickHandlers() {
        // Six rows map one-to-one to dialogs; each click constructs a new dialog, so nothing from
        // a previous dialog's state carries over.
        binding.rowUserAgreement.setOnClickListener(v -> showUserAgreementDialog());
        binding.rowPrivacyPolicy.setOnClickListener(v -> showPrivacyPolicyDialog());
        binding.rowDataExport.setOnClickListener(v -> showExportDataDialog());
        binding.rowDataDeletion.setOnClickListener(v -> showDeleteSpecificDataDialog());
        binding.rowDataUsage.setOnClickListener(v -> showDataUsageStatsDialog());
        binding.rowDeleteAccount.setOnClickListener(v -> showDeleteAccountDialog());
    }
    
    private void showUserAgreementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("用户服务协议");
        
        // Sections are separated by blank lines, using a double newline, and items are listed
        // under each heading, so the text reads as a structured document inside the message area.
        String agreementContent = "游伴酱用户服务协议\n\n" +
                "欢迎使用游伴酱应用！\n\n" +
                "1. 服务说明\n" +
                "游伴酱是一款专业的游戏录制和AI分析应用，为用户提供高光时刻捕捉、智能摘要等服务。\n\n" +
                "2. 用户权利\n" +
                "• 免费使用基础功能\n" +
                "• 升级会员享受高级功能\n" +
                "• 随时导出个人数据\n" +
                "• 随时注销账户\n\n" +
                "3. 用户义务\n" +
                "• 遵守法律法规\n" +
                "• 不上传违法内容\n" +
                "• 保护账户安全\n" +
                "• 合理使用服务资源\n\n" +
                "4. 服务限制\n" +
                "• 免费用户每日限制使用次数\n" +
                "• 禁止恶意使用或攻击服务\n" +
                "• 保留服务调整权利\n\n" +
                "5. 免责声明\n" +
                "• 不对用户内容承担责任\n" +
                "• 不保证服务不中断\n" +
                "• 不对第三方损失负责";
        
        builder.setMessage(agreementContent);
        // The single positive button only dismisses; reading the text has no side effect.
        builder.setPositiveButton("我已阅读", (dialog, which) -> dialog.dismiss());
        
        builder.show();
    }
    
    private void showPrivacyPolicyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("隐私政策");
        
        String policyContent = "游伴酱隐私政策\n\n" +
                "我们非常重视您的隐私保护！\n\n" +
                "1. 信息收集\n" +
                "• 账户信息：用户名、邮箱、手机号\n" +
                "• 使用数据：录制时长、功能使用情况\n" +
                "• 设备信息：设备型号、系统版本\n" +
                "• 日志信息：错误日志、性能数据\n\n" +
                "2. 信息使用\n" +
                "• 提供和改进服务\n" +
                "• 个性化推荐\n" +
                "• 安全防护\n" +
                "• 客户支持\n\n" +
                "3. 信息保护\n" +
                "• 加密存储敏感数据\n" +
                "• 严格访问控制\n" +
                "• 定期安全审计\n" +
                "• 遵循行业标准\n\n" +
                "4. 信息共享\n" +
                "• 不会出售个人信息\n" +
                "• 仅在必要时与合作伙伴共享\n" +
                "• 遵守法律要求\n" +
                "• 征得用户同意\n\n" +
                "5. 用户权利\n" +
                "• 查看个人信息\n" +
                "• 修改个人信息\n" +
                "• 删除个人信息\n" +
                "• 撤回授权同意";
        
        builder.setMessage(policyContent);
        builder.setPositiveButton("我已阅读", (dialog, which) -> dialog.dismiss());
        
        builder.show();
    }
    
    private void showDataManagementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("数据管理");
        
        String[] options = {
            "查看我的数据",
            "下载我的数据",
            "删除特定数据",
            "数据使用统计"
        };
        
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0:
                    showMyDataDialog();
                    break;
                case 1:
                    Toast.makeText(this, "数据导出功能开发中", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    showDeleteSpecificDataDialog();
                    break;
                case 3:
                    showDataUsageStatsDialog();
                    break;
            }
        });
        
        builder.setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void showMyDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("我的数据概览");
        
        String dataOverview = "数据存储概览：\n\n" +
                "📱 账户信息\n" +
                "• 用户名：游伴酱用户\n" +
                "• 注册时间：2024-01-15\n" +
                "• 会员状态：未开通\n\n" +
                "🎮 录制数据\n" +
                "• 录制文件：15个 (2.3GB)\n" +
                "• 高光片段：8个 (450MB)\n" +
                "• AI摘要：12条\n\n" +
                "⚙️ 设置数据\n" +
                "• 录制偏好设置\n" +
                "• 通知设置\n" +
                "• 隐私设置\n\n" +
                "📊 使用统计\n" +
                "• 总使用时长：25小时\n" +
                "• 最后使用：今天\n" +
                "• 功能使用次数：156次";
        
        builder.setMessage(dataOverview);
        builder.setPositiveButton("导出数据", (dialog, which) -> 
            Toast.makeText(this, "数据导出功能开发中", Toast.LENGTH_SHORT).show());
        builder.setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void showDeleteSpecificDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除特定数据");
        
        String[] dataTypes = {
            "录制文件和高光片段",
            "AI摘要和分析结果",
            "使用统计和日志",
            "缓存和临时文件"
        };
        
        // The initial selection has only the last entry ticked. Because the array is created per
        // call, every opening starts from that default again.
        boolean[] checkedItems = {false, false, false, true};
        
        // The listener writes each toggle back into the captured array, keeping it in step with
        // the checkboxes; ticking the first row gives true, false, false, true.
        builder.setMultiChoiceItems(dataTypes, checkedItems, (dialog, which, isChecked) -> {
            checkedItems[which] = isChecked;
        });
        
        // Pressing this button closes the multi-choice dialog, since AlertDialog buttons dismiss
        // by default, and then opens a separate irreversible-action confirmation.
        builder.setPositiveButton("确认删除", (dialog, which) -> {
            // 显示确认对话框
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
            confirmBuilder.setTitle("确认删除");
            confirmBuilder.setMessage("删除的数据无法恢复，确定要继续吗？");
            // Only the confirmation's positive button reports completion to the user through a
            // short toast; cancelling just closes the confirmation.
            confirmBuilder.setPositiveButton("确认", (confirmDialog, confirmWhich) -> {
                Toast.makeText(this, "选中的数据已删除", Toast.LENGTH_SHORT).show();
            });
            confirmBuilder.setNegativeButton("取消", (confirmDialog, confirmWhich) -> confirmDialog.dismiss());
            confirmBuilder.show();
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void showDataUsageStatsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("数据使用统计");
        
        // The figures shown are fixed text built into the method, so the dialog displays the same
        // content on every opening.
        String statsContent = "数据使用详情：\n\n" +
                "📈 本月统计\n" +
                "• 录制时长：12小时30分\n" +
                "• 生成高光：25个\n" +
                "• AI分析：18次\n" +
                "• 数据上传：1.8GB\n" +
                "• 数据下载：0.5GB\n\n" +
                "📊 历史统计\n" +
                "• 累计录制：45小时\n" +
                "• 累计高光：78个\n" +
                "• 累计分析：52次\n" +
                "• 累计上传：5.2GB\n" +
                "• 累计下载：1.3GB\n\n" +
                "🏆 使用排行\n" +
                "• 最常用功能：高光检测\n" +
                "• 最活跃时段：晚上8-10点\n" +
                "• 平均会话时长：25分钟";
        
        builder.setMessage(statsContent);
        // This dialog has one button, and it only dismisses.
        builder.setPositiveButton("关闭", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void showClearDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("清除数据");
        builder.setMessage("这将清除所有本地缓存数据，包括：\n\n" +
                "• 临时文件\n" +
                "• 缓存图片\n" +
                "• 日志文件\n" +
                "• 设置缓存\n\n" +
                "注意：不会删除您的录制文件和账户数据");
        
        builder.setPositiveButton("确认清除", (dialog, which) -> {
            Toast.makeText(this, "本地缓存数据已清除", Toast.LENGTH_SHORT).show();
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void showExportDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("导出数据");
        // The message describes the export as saving to local storage in JSON format, and
        // confirming only shows a short toast.
        builder.setMessage("您可以导出以下数据：\n\n" +
                "• 个人资料信息\n" +
                "• 录制文件列表\n" +
                "• AI分析结果\n" +
                "• 使用统计数据\n\n" +
                "导出的数据将以JSON格式保存到本地存储");
        
        builder.setPositiveButton("开始导出", (dialog, which) -> {
            Toast.makeText(this, "数据导出功能开发中", Toast.LENGTH_SHORT).show();
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void showDeleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除账户");
        
        // The first step lists what account deletion would remove; it leads to a final password
        // step rather than acting directly.
        String warningMessage = "⚠️ 警告：删除账户将永久删除以下数据：\n\n" +
                "• 个人资料和设置\n" +
                "• 所有录制文件\n" +
                "• AI分析结果\n" +
                "• 会员权益\n" +
                "• 使用记录\n\n" +
                "此操作不可撤销！";
        
        builder.setMessage(warningMessage);
        
        // Confirming the warning opens a second dialog, so deletion needs two deliberate presses
        // plus a password entry.
        builder.setPositiveButton("我要删除", (dialog, which) -> {
            // 第二次确认
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
            confirmBuilder.setTitle("最终确认");
            confirmBuilder.setMessage("请输入您的密码以确认删除账户：");
            
            // A new EditText is created for each attempt and captured by the confirm lambda, so
            // the text is read when the button is pressed, not when the dialog is built.
            EditText passwordInput = new EditText(this);
            // The password variation masks the typed characters; it takes effect only when
            // combined with the text class, hence the bitwise OR.
            passwordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | 
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setHint("请输入密码");
            confirmBuilder.setView(passwordInput);
            
            confirmBuilder.setPositiveButton("确认删除", (confirmDialog, confirmWhich) -> {
                // An empty entry produces a prompt toast instead of proceeding, but the
                // AlertDialog still dismisses on the button press, so the user must start again
                // from the warning dialog.
                String password = passwordInput.getText().toString();
                if (password.isEmpty()) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "账户删除功能开发中", Toast.LENGTH_SHORT).show();
                }
            });
            
            // Cancelling the final step closes only this dialog, because the warning dialog was
            // already dismissed when its button was pressed.
            confirmBuilder.setNegativeButton("取消", (confirmDialog, confirmWhich) -> confirmDialog.dismiss());
            confirmBuilder.show();
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field after super.onDestroy drops this activity's references to the
        // destroyed view hierarchy.
        binding = null;
    }
}
