/*
 * Gates the detail fragment's download action behind camera and storage permissions. If all three
 * are already granted, the action runs at once; otherwise the system request is started and the
 * action runs only when the result reports every permission granted.
 */
package com.ixdavan.common.fragments.compte.serviceclient;

import permissions.dispatcher.PermissionUtils;

final class SSServiceClientDetailFragmentPermissionsDispatcher {

    private static final int REQUEST_TELECHARGEZACTION = 2;
    /**
     * Checked and requested together; a single denied entry blocks the action.
     */
    private static final String[] PERMISSION_TELECHARGEZACTION = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private SSServiceClientDetailFragmentPermissionsDispatcher(){

    }

    static void telechargezActionWithPermissionCheck(SSServiceClientDetailFragment target){
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_TELECHARGEZACTION)){
            target.telechargezAction();
        }else{
            target.requestPermissions(PERMISSION_TELECHARGEZACTION, REQUEST_TELECHARGEZACTION);
        }
    }

    static void onRequestPermissionsResult(SSServiceClientDetailFragment target, int requestCode, int[] grantResults){
        switch (requestCode) {
            // Other request codes belong to other callers and are ignored.
            case REQUEST_TELECHARGEZACTION:
                if(PermissionUtils.verifyPermissions(grantResults)){
                    target.telechargezAction();
                }
                break;
            default:
                break;
        }
    }
}
