package com.huawei.airsharing.api;

parcelable PlayInfo;
