package com.huawei.airsharing.api;

parcelable ERepeatMode;
