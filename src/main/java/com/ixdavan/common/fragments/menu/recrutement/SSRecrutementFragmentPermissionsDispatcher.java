/*
 * Lets SSRecrutementFragment.telechargezAction run only once camera and storage permissions are
 * granted. If all of them are already held, telechargezActionWithPermissionCheck runs the action
 * at once; otherwise it asks the fragment to request them with code 1. The fragment must pass its
 * permission results to onRequestPermissionsResult, which runs the action only when
 * PermissionUtils.verifyPermissions accepts the grant results.
 */
package com.ixdavan.common.fragments.menu.recrutement;

import permissions.dispatcher.PermissionUtils;

final class SSRecrutementFragmentPermissionsDispatcher {

    private static final int REQUEST_TELECHARGEZACTION = 1;

    private static final String[] PERMISSION_TELECHARGEZACTION = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};



    private SSRecrutementFragmentPermissionsDispatcher() {
    }



    static void telechargezActionWithPermissionCheck(SSRecrutementFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_TELECHARGEZACTION)) {
            target.telechargezAction();
        }
        else {
            target.requestPermissions(PERMISSION_TELECHARGEZACTION, REQUEST_TELECHARGEZACTION);
        }
    }

    static void onRequestPermissionsResult(SSRecrutementFragment target, int requestCode, int [] grantResults) {
        switch (requestCode) {
            case REQUEST_TELECHARGEZACTION:
                // If the check fails, the action is simply not run; results for any other request
                // code are ignored.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.telechargezAction();
                }
                break;
            default:
                break;
        }
    }

}
