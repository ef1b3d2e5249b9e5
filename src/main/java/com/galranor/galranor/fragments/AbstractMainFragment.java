/*
 * Base for the fragments shown in the main activity's sections, with a registry that maps each
 * section position to a fragment class, a title and an icon. newInstance looks up the position in
 * the registry, builds the fragment by reflection and stores the position in its arguments.
 * onAttach reads that number back and passes it to MainActivity.onSectionAttached. Subclasses may
 * override onBackPressed to consume back presses, and nameForAnalytics to change the reported
 * name.
 */
package com.galranor.galranor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.model.User;

import java.lang.reflect.Constructor;

public abstract class AbstractMainFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Counts only the entries placed in the fragments array, the same value that size returns.
     */
    public static int totalFragments()
    {
    	return MainFragmentWrapper.fragments.length;
    }
    
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static AbstractMainFragment newInstance(int sectionNumber) { 	
    	// The position indexes the array directly: 1 gives GYMS_FRAGMENT and a new
    	// GymsSearchFragment. An out-of-range number throws from the array access. A failed
    	// reflective build returns null, which makes setArguments below throw.
    	AbstractMainFragment fragment = MainFragmentWrapper.get(sectionNumber).newFragment();	    		            	

    	// The section number travels in the arguments, which the framework keeps when it recreates
    	// the fragment, so onAttach can still report it.
    	Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Returns Name of Fragment To Analytics
	 */
	public String nameForAnalytics()
	{
		return getClass().getSimpleName();
	}
	
	/**
	 * Called When Back is Pressed or Device Back Button.
	 * @return true if it's taken action to back action or false instead.
	 */
	public boolean onBackPressed()
	{
		return false;
	}
	
    /**
     * A public no-argument constructor is needed by the framework and by the getConstructor lookup
     * in newFragment.
     */
    public AbstractMainFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only MainActivity is notified. This assumes newInstance set the arguments; otherwise
        // getArguments() is null and the call throws.
        if (activity instanceof MainActivity) {
	        ((MainActivity) activity).onSectionAttached(
	                getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }
    
    
    
    public static class MainFragmentWrapper
    {
    	/**
    	 * The login entry checks registration state on every call. Registered users get a
    	 * UserDataFragment and a title resource of -1, with getTitleString giving their show name
    	 * or mail. Other users get a LoginFragment and the login title.
    	 */
    	public static final MainFragmentWrapper LOGIN_FRAGMENT 
    		= new MainFragmentWrapper(LoginFragment.class,R.string.title_login,R.drawable.menu_user_selector) {
	    			@Override
	    			public AbstractMainFragment newFragment() {
	    				return User.getSingleton().isRegistered() ? new UserDataFragment() : super.newFragment(); 
	    			}
	    			@Override
	    			public int getTitleResource() {
	    				return User.getSingleton().isRegistered() ? -1 : super.getTitleResource();
	    			}
	    			@Override
	    			public String getTitleString() {
	    				return User.getSingleton().getShowNameOrMail();
	    			}
    			};
    	public static final MainFragmentWrapper GYMS_FRAGMENT 	
    		= new MainFragmentWrapper(GymsSearchFragment.class,R.string.title_gyms,R.drawable.menu_gyms_selector);
    	public static final MainFragmentWrapper TRAININGS_FRAGMENT	
    		= new MainFragmentWrapper(TrainingsFragment.class,R.string.title_trainings,R.drawable.menu_trainings_selector);
    	public static final MainFragmentWrapper ORDERS_FRAGMENT	
    		= new MainFragmentWrapper(OrdersFragment.class,R.string.title_orders,R.drawable.menu_orders_selector);
    	public static final MainFragmentWrapper COUPONS_FRAGMENT	
    		= new MainFragmentWrapper(CuponsFragment.class,R.string.title_cupons,R.drawable.menu_coupons_selector);
    	public static final MainFragmentWrapper WHISHLIST_FRAGMENT	
    		= new MainFragmentWrapper(WhishlistFragment.class,R.string.title_wishlist,R.drawable.menu_wishlist_selector);
    	public static final MainFragmentWrapper CHANGECITYCOUNTRY_FRAGMENT
    		= new MainFragmentWrapper(ChangeCitycountryFragment.class, R.string.title_changecitycountry, R.drawable.menu_changecity_selector);
    	public static final MainFragmentWrapper HELP_FRAGMENT	
    		= new MainFragmentWrapper(TutorialFragment.class,R.string.title_activity_tutorial,R.drawable.menu_howworks_selector);
    	public static final MainFragmentWrapper CONTACT_FRAGMENT	
    		= new MainFragmentWrapper(ContactFragment.class,R.string.title_contact_us,R.drawable.menu_contact_selector);    	
    	
    	/**
    	 * The order here defines section positions, e.g. LOGIN_FRAGMENT is 0 and CONTACT_FRAGMENT
    	 * is 7; a wrapper left out of this array has no position.
    	 */
    	static MainFragmentWrapper[] fragments = 
    		{ LOGIN_FRAGMENT, GYMS_FRAGMENT, ORDERS_FRAGMENT, COUPONS_FRAGMENT, WHISHLIST_FRAGMENT, CHANGECITYCOUNTRY_FRAGMENT, HELP_FRAGMENT, CONTACT_FRAGMENT };    	    
    	private Class  clazz;    		 
    	private int titleResource;
    	private int iconResource;
    	    	    	
    	private MainFragmentWrapper(Class clazz,int titleResource, int iconResource)
    	{    		
    		this.clazz = clazz;
    		this.titleResource = titleResource;
    		this.iconResource = iconResource;
    	}
    	
    	public int getTitleResource()
    	{
    		return titleResource;
    	}
    	
    	/**
    	 * Requires a public no-argument constructor on clazz; any reflection exception is
    	 * swallowed and null is returned.
    	 */
    	public AbstractMainFragment newFragment()
    	{    		
    		AbstractMainFragment fragment = null;
    		try
    		{
	    		Constructor constr = clazz.getConstructor();    		
	    		fragment = (AbstractMainFragment) constr.newInstance();
    		}
    		catch(Exception ex) {}
    		return fragment;
    	}
    	
    	public static MainFragmentWrapper get(int position) {
    		return fragments[position];
    	}

    	public static int size() {
    		return fragments.length;
    	}

    	public int getIconResource() {
    		return iconResource;
    	}

    	/**
    	 * Base entries rely on the title resource, and the empty string is their text fallback.
    	 */
    	public String getTitleString() 
    	{
    		return "";
    	}

    	/**
    	 * Compares by identity, not equals, and returns -1 when the wrapper is not in the array.
    	 */
    	public static int positionOf(MainFragmentWrapper mainFragmentWrapper) {
    		for(int i = 0; i < totalFragments(); ++i)
    		{
    			if(get(i) == mainFragmentWrapper)
    				return i; 
    		}
	    	return -1;
    	}    	
    	
    	
    }    
}
