package com.huawei.airsharing.api;

parcelable NotificationInfo;
