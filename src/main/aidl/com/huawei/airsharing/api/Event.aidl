package com.huawei.airsharing.api;

parcelable Event;
