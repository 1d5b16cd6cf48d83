package com.dorvinor.youtubesync.mirror

private const val TAG = "CaptureTest"
