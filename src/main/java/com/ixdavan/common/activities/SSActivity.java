/*
 * Hosts a single container, R.id.mainFrame, and keeps its own list of SSFragmentParent instances
 * in historyFragment that mirrors what the container shows, with the last element as the visible
 * fragment. The navigation methods push, replace, reset or pop fragments with fragment
 * transactions and keep the list in step. Popping calls onResume directly on the newly exposed
 * fragment. Contexts and resources are routed through Restring and ViewPump so overridden strings
 * apply, and the query library is opened when the activity is created.
 */
package com.ixdavan.common.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.sqlite.SSQueriesLibrary;

import dev.b3nedikt.restring.Restring;
import dev.b3nedikt.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class SSActivity extends FragmentActivity {

    /**
     * The last element is the fragment on top. Most methods read get(size - 1), so they throw
     * IndexOutOfBoundsException if the list is empty.
     */
    public List<SSFragmentParent> historyFragment = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSQueriesLibrary.open(this);
    }

    public void addFragmentToBackStackAndRemoveOther(SSFragmentParent fragment, boolean animated) {
        // Fragments are compared by class name, so a new instance of the class already on top is
        // not added, although the delayed cleanup below still runs.
        if (!historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(fragment.getClass().getName())) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (animated) {
                ft.setCustomAnimations(
                        R.anim.right_translate,
                        R.anim.left_translate
                );
            }

            ft.add(R.id.mainFrame, fragment);
            ft.commit();

            historyFragment.add(fragment);
        }

        // new Handler() uses the current thread's Looper, so the delayed cleanup runs on the same
        // thread as this call.
        Handler handler = new Handler();
        if (historyFragment.size() > 1) {
            // Once the transition is over, keep only the last fragment
            handler.postDelayed(() -> {
                // The top fragment is read when the delay ends, not when it is posted. For
                // example, [A, B] plus C becomes [A, B, C], then A and B are removed and the list
                // becomes [C].
                SSFragmentParent lastFragmentParent = historyFragment.get(historyFragment.size() - 1);
                // Each older fragment is removed in its own transaction, and only the last index
                // is kept.
                for (int i = 0; i <= historyFragment.size() - 1; i++) {
                    if (i != historyFragment.size() - 1) {
                        FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
                        ft1.remove(historyFragment.get(i));
                        // The delay can end after the state is saved or the activity is gone.
                        ft1.commitAllowingStateLoss();
                    }
                }
                historyFragment.clear();
                historyFragment.add(lastFragmentParent);
            }, 700);
        }
    }

    /**
     * When replaceLastFragment is true, the current top is removed from the container and the list
     * in the same transaction that adds the new one. The list must then be non-empty. modale
     * selects the vertical animation pair and otherwise the horizontal pair.
     */
    public void addFragmentToBackStack(SSFragmentParent fragmentToAdd, boolean replaceLastFragment, boolean animated, boolean modale) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            if (modale) {
                ft.setCustomAnimations(
                        R.anim.bottom_translate,
                        R.anim.top_translate
                );
            } else {
                ft.setCustomAnimations(
                        R.anim.right_translate,
                        R.anim.left_translate
                );
            }
        }
        if (replaceLastFragment) {
            SSFragmentParent currentFragment = historyFragment.get(historyFragment.size() - 1);
            ft.remove(currentFragment);
            // remove(Object) drops the first equal element, which is the top entry unless the same
            // instance appears earlier in the list.
            historyFragment.remove(currentFragment);
        }
        ft.add(R.id.mainFrame, fragmentToAdd);
        ft.commit();
        historyFragment.add(fragmentToAdd);
    }

    /**
     * Defaults to stacking on top without replacing.
     */
    public void addFragmentToBackStack(SSFragmentParent fragmentToAdd, boolean animated, boolean modale) {
        addFragmentToBackStack(fragmentToAdd, false, animated, modale);
    }

    /**
     * Defaults to a non-modal, horizontal animation.
     */
    public void addFragmentToBackStack(SSFragmentParent fragmentToAdd, boolean animated) {
        addFragmentToBackStack(fragmentToAdd, animated, false);
    }

    /**
     * replace removes every fragment in the container, so the history is reset to this fragment
     * alone.
     */
    public void setFragment(SSFragmentParent fragmentToReplace, boolean animated, boolean modale) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            if (modale) {
                ft.setCustomAnimations(
                        R.anim.bottom_translate,
                        R.anim.top_translate
                );
            } else {
                ft.setCustomAnimations(
                        R.anim.left_translate_back,
                        R.anim.right_translate_back
                );
            }
        }
        ft.replace(R.id.mainFrame, fragmentToReplace);
        ft.commit();
        historyFragment.clear();
        historyFragment.add(fragmentToReplace);
    }

    public void setFragment(SSFragmentParent fragmentToReplace, boolean animated) {
        setFragment(fragmentToReplace, animated, false);
    }

    public void setFragment(SSFragmentParent fragmentToReplace) {
        setFragment(fragmentToReplace, false, false);
    }

    /**
     * The popped fragment's isModale choice selects the reverse animation. With one or no entry,
     * the user is asked to confirm leaving, and the {{0}} placeholder in exit_message is replaced
     * by app_name.
     */
    public void back(boolean animated) {
        if (historyFragment.size() > 1) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (animated) {
                if (historyFragment.get(historyFragment.size() - 1).isModale()) {
                    ft.setCustomAnimations(
                            R.anim.top_translate_back,
                            R.anim.bottom_translate_back
                    );
                } else {
                    ft.setCustomAnimations(
                            R.anim.left_translate_back,
                            R.anim.right_translate_back
                    );
                }
            }
            ft.remove(historyFragment.get(historyFragment.size() - 1));
            historyFragment.remove(historyFragment.size() - 1);
            ft.commitAllowingStateLoss();
            if (!historyFragment.isEmpty()) {
                // onResume is invoked directly so the fragment that is visible again can refresh.
                historyFragment.get(historyFragment.size() - 1).onResume();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.exit_message).replace("{{0}}", getString(R.string.app_name)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
                        finish();
                    }).show();
        }
    }

    /**
     * Does nothing when the history is empty or holds no fragment of the given class. Otherwise it
     * pops one fragment per transaction until that class is on top. For example, [A, B, C] with
     * A's name removes C and then B, calling onResume on B and then A.
     */
    public void backToFragment(String fragmentClassName, boolean animated) {
        if (historyFragment.size() <= 0) {
            return;
        }
        boolean isPresent = false;
        for (SSFragmentParent fragment : historyFragment) {
            if (fragment.getClass().getName().contentEquals(fragmentClassName)) {
                isPresent = true;
                break;
            }
        }
        if (isPresent) {
            // The loop is guaranteed to stop because the presence check above ensures a matching
            // entry is still below.
            while (!historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(fragmentClassName)) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animated) {
                    if (historyFragment.get(historyFragment.size() - 1).isModale()) {
                        ft.setCustomAnimations(
                                R.anim.top_translate_back,
                                R.anim.bottom_translate_back
                        );
                    } else {
                        ft.setCustomAnimations(
                                R.anim.left_translate_back,
                                R.anim.right_translate_back
                        );
                    }
                }
                ft.remove(historyFragment.get(historyFragment.size() - 1));
                historyFragment.remove(historyFragment.size() - 1);
                ft.commit();
                if (historyFragment.size() > 0) {
                    historyFragment.get(historyFragment.size() - 1).onResume();
                }
            }
        }
    }

    /**
     * The system back action is always handled by the animated back, so it confirms before leaving
     * instead of closing directly.
     */
    @Override
    public void onBackPressed() {
        back(true);
    }

    /**
     * The base context is wrapped by Restring first and ViewPump second, so inflated views see the
     * overridden strings.
     */
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(Restring.wrapContext(newBase)));
    }

    /**
     * Resources are resolved through a Restring wrapper of the base context, so string lookups
     * made on this activity return any overridden values.
     */
    @Override
    public Resources getResources() {
        return Restring.wrapContext(getBaseContext()).getResources();
    }
}
