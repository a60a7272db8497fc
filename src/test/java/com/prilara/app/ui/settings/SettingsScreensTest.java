/*
 * Checks that rows on two settings screens launch what they should, with no backend involved. The
 * privacy screen's rows must each open a dialog with a given title. The notifications and
 * permissions screen, reached from the Profile tab, must start the matching system Settings action
 * for each row.
 */
package com.prilara.app.ui.settings;

import static com.prilara.app.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prilara.app.MainActivity;
import com.prilara.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** Each row of the privacy & policy screen opens its dialog. */
    @Test
    public void privacyRowsOpenTheirDialogs() {
        PrivacyPolicyActivity screen = start(PrivacyPolicyActivity.class, new Intent());
        // rows and titles are parallel arrays: index i pairs a row with the title its dialog must
        // show.
        int[] rows = {R.id.row_user_agreement, R.id.row_privacy_policy, R.id.row_data_export,
                R.id.row_data_deletion, R.id.row_data_usage, R.id.row_delete_account};
        String[] titles = {"用户服务协议", "隐私政策", "导出数据", "删除特定数据", "数据使用统计", "删除账户"};
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(titles[i], ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Dismissed so each loop pass starts with no open dialog of its own.
            dialog.dismiss();
        }
    }

    /** Profile opens notifications & permissions, whose rows open their system settings pages. */
    @Test
    public void notificationsAndPermissionsRowsOpenSettings() {
        MainActivity main = openProfileTab();
        main.findViewById(R.id.row_notifications_permissions).performClick();
        // Started from the intent the Profile row launched, which also checks that the row opens
        // this screen.
        NotificationsPermissionsActivity screen = start(NotificationsPermissionsActivity.class,
                shadowOf(main).getNextStartedActivity());
        int[] rows = {R.id.row_notification_settings, R.id.row_permission_settings, R.id.row_camera_permission,
                R.id.row_microphone_permission, R.id.row_overlay_permission, R.id.row_storage_permission};
        // Parallel to rows; the permission-settings, camera, microphone and storage rows all open
        // the app's details page.
        String[] actions = {Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APPLICATION_DETAILS_SETTINGS};
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // row's launch.
            assertEquals(actions[i], shadowOf(screen).getNextStartedActivity().getAction());
        }
    }
}
