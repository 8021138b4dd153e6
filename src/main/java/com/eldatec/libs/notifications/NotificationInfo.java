package com.eldatec.libs.notifications;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * What a notification shows and where it leads. Built with the withX methods and handed to
 * {@link NotificationManager#notify(NotificationInfo)}; it travels between the components as
 * JSON in the {@link #EXTRA_NOTIFICATION_INFO} extra.
 */
public class NotificationInfo {
    static final String EXTRA_NOTIFICATION_INFO = "com.eldatec.libs.notifications.extra.notification_info";

    private static final Random random = new Random();

    private int id;
    private String code;
    private Integer smallIcon;
    private String title;
    private String text;
    private String[] randomTexts;
    private int[] delayInDays;
    private long schedule;
    private boolean remote;
    private boolean targetMain;
    private String targetActivity;

    public NotificationInfo withCode(String code) {
        this.code = code;
        return this;
    }

    public NotificationInfo withSmallIcon(Integer smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public NotificationInfo withTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationInfo withText(String text) {
        this.text = text;
        return this;
    }

    /**
     * One of these is shown when the info has no text.
     */
    public NotificationInfo withRandomTexts(String... randomTexts) {
        this.randomTexts = randomTexts;
        return this;
    }

    /**
     * Shows the notification later, once for each delay given.
     */
    public NotificationInfo withDelayInDays(int... delayInDays) {
        this.delayInDays = delayInDays;
        return this;
    }

    public NotificationInfo withRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    /**
     * Opening the notification opens the app's launch activity.
     */
    public NotificationInfo withTargetMain(boolean targetMain) {
        this.targetMain = targetMain;
        return this;
    }

    /**
     * Opening the notification opens the activity of this fully qualified class name.
     */
    public NotificationInfo withTargetActivity(String targetActivity) {
        this.targetActivity = targetActivity;
        return this;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the icon's drawable id, or 0 when none is set
     */
    public int getSmallIcon() {
        return smallIcon == null ? 0 : smallIcon;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String[] getRandomTexts() {
        return randomTexts;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isTargetMain() {
        return targetMain;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    public long getSchedule() {
        return schedule;
    }

    void setSchedule(long schedule) {
        this.schedule = schedule;
    }

    boolean isTimestamped() {
        return delayInDays != null && delayInDays.length > 0;
    }

    List<Long> getDelayInMillis() {
        List<Long> delays = new ArrayList<>();
        for (int days : delayInDays) {
            delays.add(TimeUnit.DAYS.toMillis(days));
        }
        return delays;
    }

    /**
     * Takes the next id from the state, and the config's default title and icon and one of the
     * random texts where this info has none.
     */
    void prepareForDisplay(NotificationState state) {
        id = state.getNextId();
        NotificationConfig config = state.getConfig();

        if (TextUtils.isEmpty(title)) {
            title = config.getDefaultTitle();
        }
        if (getSmallIcon() == 0) {
            smallIcon = config.getDefaultIcon();
        }
        if (TextUtils.isEmpty(text) && randomTexts != null && randomTexts.length > 0) {
            text = randomTexts[random.nextInt(randomTexts.length)];
        }
    }

    String toJson() {
        return NotificationManager.GSON.toJson(this);
    }

    static NotificationInfo fromIntent(Intent intent) {
        return NotificationManager.GSON.fromJson(intent.getStringExtra(EXTRA_NOTIFICATION_INFO), NotificationInfo.class);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NotificationInfo && ((NotificationInfo) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "NotificationInfo[id=" + id +
                ", code='" + code + '\'' +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", randomTexts=" + Arrays.toString(randomTexts) +
                ", delayInDays=" + Arrays.toString(delayInDays) +
                ", schedule=" + schedule +
                ", remote=" + remote +
                ", targetMain=" + targetMain +
                ", targetActivity='" + targetActivity + '\'' +
                ']';
    }
}
