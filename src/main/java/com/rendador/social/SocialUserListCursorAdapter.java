/*
 * Binds the cursor's current user to a list line: the name as primary text, the address as the
 * first auxiliary line, and gender, age and a value as the second.
 */
package com.rendador.social;

import android.app.Activity;
import android.view.View;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;

public class SocialUserListCursorAdapter extends ImageListCursorAdapter {

    private SocialUserListCursor sulc;

    public SocialUserListCursorAdapter(Activity context, int layout,
                                         SocialUserListCursor sulc) {
        super(context, layout, 0, sulc);
        this.sulc = sulc;
    }
    

	@Override
    protected void bindLineItem(View view, ImageLineItem itemData, GenericDataCursor cursor) {
		// The user comes from the cursor kept in the field; the cursor argument is not read.
		UserData userData =sulc.getUserData();
        if (userData != null) {

        	itemData.setPrimary(userData.getName());
        	String addr1 = userData.getAddr1();
        	String addr2 = userData.getAddr2();
        	String addr3 = userData.getAddr3();
        	StringBuilder sb = new StringBuilder();
        	// Non-empty parts are joined with commas, so "A", "" and "C" give "A, C".
        	if (addr1 != null && addr1.length() > 0) {
        		sb.append(addr1);
        	}
        	if (addr2 != null && addr2.length() > 0) {
        		if (sb.length() > 0) {
        			sb.append(", ");
        		}
        		sb.append(addr2);
        	}
        	if (addr3 != null && addr3.length() > 0) {
        		if (sb.length() > 0) {
        			sb.append(", ");
        		}
        		sb.append(addr3);
        	}
        	if (sb.length() > 0) {
        		itemData.setAux1(sb.toString());
        	}
        	else {
        		// Used only when all three address parts are empty.
        		String addressString = userData.getAddressString();
        		itemData.setAux1(addressString);        		
        	}
        	
        	sb = new StringBuilder();
        	// Parts are separated by three spaces, e.g. "Female   30 yrs"; other genders, an age
        	// of 0 or less and an empty value are left out, and an empty result is still set.
        	switch(userData.getGender()) {
        		case MALE: sb.append("Male"); break;
        		case FEMALE: sb.append("Female"); break;
        		default: break;
        	}
        	int age = userData.getAge();
        	if (age > 0) {
        		if (sb.length() > 0) {
        			sb.append("   ");
        		}
        		sb.append(age);
        		sb.append(" yrs");
        	}
        	
        	String value = userData.getValue();
        	if (value != null && value.length() > 0) {
        		if (sb.length() > 0) {
        			sb.append("   ");
        		}
        		sb.append(userData.getValue());
        	}
        	itemData.setAux2(sb.toString());
        		
        }
    }
}
