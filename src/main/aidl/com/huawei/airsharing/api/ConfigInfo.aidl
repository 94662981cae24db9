package com.huawei.airsharing.api;

parcelable ConfigInfo;
