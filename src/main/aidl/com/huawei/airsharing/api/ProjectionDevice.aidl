package com.huawei.airsharing.api;

parcelable ProjectionDevice;
