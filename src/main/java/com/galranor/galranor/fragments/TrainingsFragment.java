package com.galranor.galranor.fragments;

/**
 * Trainings section (MainFragmentWrapper.TRAININGS_FRAGMENT, not in the drawer): nothing to show
 * yet, so it keeps the default empty fragment.
 */
public class TrainingsFragment extends AbstractMainFragment {
}
