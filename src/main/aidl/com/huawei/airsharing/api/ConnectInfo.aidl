package com.huawei.airsharing.api;

parcelable ConnectInfo;
