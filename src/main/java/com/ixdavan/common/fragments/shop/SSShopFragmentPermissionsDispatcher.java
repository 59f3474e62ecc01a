/*
 * Runs the shop fragment's activeLocation only once the ACCESS_FINE_LOCATION runtime permission is
 * held. If it is already granted the action runs at once; otherwise the fragment requests it under
 * code 4. The fragment's permission callback must then forward the result to
 * onRequestPermissionsResult, which runs activeLocation only if the grant results verify.
 */
package com.ixdavan.common.fragments.shop;

import android.Manifest;

import permissions.dispatcher.PermissionUtils;

final class SSShopFragmentPermissionsDispatcher {

  private static final int REQUEST_ACTIVELOCATION = 4;

  private static final String[] PERMISSION_ACTIVELOCATION = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

  private SSShopFragmentPermissionsDispatcher() {
  }

  static void activeLocationWithPermissionCheck(SSShopFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ACTIVELOCATION)) {
      target.activeLocation();
    } else {
      target.requestPermissions(PERMISSION_ACTIVELOCATION, REQUEST_ACTIVELOCATION);
    }
  }

  static void onRequestPermissionsResult(SSShopFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ACTIVELOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.activeLocation();
        }
        break;
      default:
        break;
    }
  }
}
