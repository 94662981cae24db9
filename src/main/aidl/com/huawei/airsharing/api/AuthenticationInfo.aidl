package com.huawei.airsharing.api;

parcelable AuthenticationInfo;
