/*
 * Maps a numeric code to the drawable resource shown as its icon in lists. mapEntry takes a
 * ListEntry, passes its id through UnsignedBytes.toUnsigned and looks the result up in mapIndex.
 * mapIndex is a single switch whose cases each pick one drawable, and some codes share an icon.
 * The Context kept by the constructor is used only to check whether a navigator is available for
 * two of the codes.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.UnsignedBytes;
import ru.calbeto.gps.CoordinateUtils;

public class StatusIconProvider implements ItemMapper
{
	/**
	 * Needed only by the navigator check in mapIndex; it is set once in the constructor.
	 */
	Context context;
	public StatusIconProvider(Context context)
	{
		this.context = context;
	}
	
	@Override
	public int mapIndex(int index)
	{
		// Stays 0 for any code the switch does not list, so an unknown code yields 0 and not an
		// exception.
		int img = 0;
		
		switch(index)
		{
			// Two codes share the cancel icon by falling through to one assignment.
			case 7:
			case 249:
				img = R.drawable.cmd_cancel;
				
			break;

			case 31:
				img = R.drawable.cmd_i_free;
				
			break;	
			
			case 8:
				img = R.drawable.cmd_change_areas;
				
			break;				
			
			case 30:
				img = R.drawable.cmd_want_select_free_area;
				
			break;				
			
				
			case 1:
				img = R.drawable.cmd_connected;
				
			break;				
			
			case 2:
				img = R.drawable.disconnect_64;
				
			break;			

			case 6:
				img = R.drawable.cmd_want_take_order;
				
			break;				
			

			case 247:
				img = R.drawable.areas_64;
				
			break;			
			
			case 246:
				img = R.drawable.pretty_areas_64;
				
			break;			

			case 11:
				img = R.drawable.cmd_border;
				break;
			
			case 14:
				img = R.drawable.cmd_change_arrive_time;
				
			break;			
			
			case 251:
				img = R.drawable.cmd_booking;
				
			break;			

			case 23:
				img = R.drawable.cmd_my_booking;
				
			break;			

			case 3:
				img = R.drawable.move_online_64;
				
			break;				
			
			case 248:
				img = R.drawable.cmd_change_free_time;
				
			break;					
			
			case 9:
				img = R.drawable.cmd_pause;
				
			break;					
			
			case 26:
				img = R.drawable.cmd_ask_call_to_client;
				
			break;					
			
			case 254:
				img = R.drawable.cmd_want_back;
				
			break;					
			
			case 252: // This indicate a driver is late for order :)
				img = R.drawable.cmd_late;
				
			break;					
			
			case 160:
				img = R.drawable.arrow_left_48;
				
			break;						
			
			case 159:
				img = R.drawable.arrow_right_48;
				
			break;						
			
			case 34:
				img = R.drawable.cmd_not_paid;
				
			break;						
			
			case 33:
				img = R.drawable.cmd_stay;
				
			break;						
			
			case 28:
				img = R.drawable.cmd_add_margins;
				
			break;						
			
			case 38:
				img = R.drawable.cmd_remove_margins;
				
			break;						
			
			case 22:
				img = R.drawable.balance_64;
				
			break;						
			
			case 25:
				img = R.drawable.last_balance_operations_64;
				
			break;						
			
			case 29:
				img = R.drawable.cmd_pricing;
				
			break;						
			
			case 255:
				img = R.drawable.cmd_get_order_description;
				
			break;						
			
			case 24:
				img = R.drawable.cake_for_sale_64;
				
			break;						

			// Four codes fall through to the same dismiss icon.
			case 240:
			case 241:
			case 242:
			case 253:
				img = R.drawable.cmd_dismiss;
				
			break;						
				
			case 37:
				img = R.drawable.send_message_64;
				
			break;						
			
			case 158:
				img = R.drawable.cmd_properties;
				
			break;							
			
			case 151:
				img = R.drawable.cmd_qiwi_64;
				
			break;						
			
			// Both codes start with the maps icon and switch to the navigator icon only when
			// CoordinateUtils.hasNavigator(context, true, false) returns true. Their result
			// therefore depends on that runtime check, not on the code alone.
			case 152:
			case 153:
				img = R.drawable.cmd_ymaps;
				
				if(CoordinateUtils.hasNavigator(context, true, false))
				{
					img = R.drawable.cmd_ynavi;
				}
				
			break;			

			case 156:
				img = R.drawable.cmd_snapshot;
				
			break;			

			case 157:
				img = R.drawable.cmd_free_mms;
				
			break;			
			
			case 21:
				img = R.drawable.cmd_warning;
				
			break;					
			
			case 245:
				img = R.drawable.last_news_64;
				
			break;					
			
			case 243:
				img = R.drawable.cmd_in_place;
				
			break;					
			
			case 250:
				img = R.drawable.ask_call_64;
				
			break;					
			
			case 18:
				img = R.drawable.cmd_order_complited;
				
			break;					
			
			case 27:
				img = R.drawable.cmd_order_no_client;
				
			break;					
			
			case 16:
				img = R.drawable.cmd_order_rode;
				
			break;					
			
			case 17:
				img = R.drawable.cmd_order_with_client;
				
			break;					
			
			case 13:
				img = R.drawable.cmd_order_has_left;
				
			break;											
			
			case 39:
				img = R.drawable.cmd_special_set_manual_cost;
				
			break;											
			
			case 19:
				img = R.drawable.cmd_margins;
				
			break;											
			
		}
		
		return img;
	}
	
	
	@Override	
	public int mapEntry(ListEntry item)
	{
		int image = 0;
		
		if(null != item)
		{
			image = mapIndex(UnsignedBytes.toUnsigned(item.id));
		}
		
		return image;
	}

}
