package com.ixdavan.common.activities;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class BaseActivityPermissionsDispatcher {

  private static final int REQUEST_INITLOCATION = 0;

  private static final String[] PERMISSION_INITLOCATION = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

  private BaseActivityPermissionsDispatcher() {
  }

  /**
   * Runs initLocation at once when ACCESS_FINE_LOCATION is already held; otherwise asks for it,
   * and the answer comes back through onRequestPermissionsResult with request code 0.
   */
  static void initLocationWithPermissionCheck(BaseActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITLOCATION)) {
      target.initLocation();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_INITLOCATION, REQUEST_INITLOCATION);
    }
  }

  static void onRequestPermissionsResult(BaseActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_INITLOCATION:
        // initLocation runs only if the grant results report success; a denial does nothing.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initLocation();
        }
        break;
      default:
        break;
    }
  }
}
