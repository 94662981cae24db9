package com.huawei.android.airsharing.api;

parcelable Event;
