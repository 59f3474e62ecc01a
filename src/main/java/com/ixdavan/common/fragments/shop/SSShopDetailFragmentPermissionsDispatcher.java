/*
 * Runs the shop detail fragment's phoneAction only once the CALL_PHONE runtime permission is held.
 * If it is already granted the action runs at once; otherwise the fragment requests it under code
 * 3. The fragment's permission callback must then forward the result to
 * onRequestPermissionsResult, which runs phoneAction only if the grant results verify.
 */
package com.ixdavan.common.fragments.shop;

import android.Manifest;

import permissions.dispatcher.PermissionUtils;

final class SSShopDetailFragmentPermissionsDispatcher {

  private static final int REQUEST_PHONEACTION = 3;

  private static final String[] PERMISSION_PHONEACTION = new String[] {Manifest.permission.CALL_PHONE};

  private SSShopDetailFragmentPermissionsDispatcher() {
  }

  static void phoneActionWithPermissionCheck(SSShopDetailFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_PHONEACTION)) {
      target.phoneAction();
    } else {
      target.requestPermissions(PERMISSION_PHONEACTION, REQUEST_PHONEACTION);
    }
  }

  static void onRequestPermissionsResult(SSShopDetailFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PHONEACTION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.phoneAction();
        }
        break;
      default:
        break;
    }
  }
}
