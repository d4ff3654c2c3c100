/*
 * An abstract class with a single abstract method, implemented as subclasses that receive the
 * permissions and their grant results.
 */
package com.pelnobex.campusm.listener;

/**
 * Receives the result of a runtime permission request made through FragmentHolder.requestPermissions.
 */
public abstract class OnPermissionRequestListener {

    public abstract void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
