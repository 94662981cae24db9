parcelable com.huawei.android.airsharing.api.NotificationInfo;
