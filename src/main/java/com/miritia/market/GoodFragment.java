/*
 * Fragment with no members of its own beyond what BaseFragment supplies.
 */
package com.miritia.market;

public class GoodFragment extends BaseFragment {
}
