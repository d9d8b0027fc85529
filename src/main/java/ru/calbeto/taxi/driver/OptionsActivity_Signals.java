/*
 * Settings screen for sounds. At start it lists the audio files in the chosen sounds folder and
 * offers them as choices in every ListPreference, showing file names while storing full paths.
 * Summaries follow the current values. Picking another folder through ActivitySelectFile saves the
 * path and rebuilds the lists. Every preference change is passed on to ServiceBus, and a change to
 * sounds_volume also sets the music stream volume.
 */
package ru.calbeto.taxi.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.util.Vector;

import ru.calbeto.taxi.driver.activity.ActivitySelectFile;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.util.FileStorage;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class OptionsActivity_Signals extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Serves both as the startActivityForResult request code for the folder picker and as the
	 * dialog id handled in onCreateDialog.
	 */
	final int folderRequestCode = 1;

	/**
	 * Filled with FileStorage.getFolders() when the folder dialog is created.
	 */
	Vector folders;
	
	/**
	 * Every list gets the same choices, so loadSoundFiles must have run first; otherwise
	 * entryNames is null and toArray throws.
	 */
	protected void setupListPreference(ListPreference pref) {
		pref.setDefaultValue("0");
		pref.setEntries((CharSequence[])entryNames.toArray(new String[] {}));
		pref.setEntryValues((CharSequence[]) entryValues.toArray(new String[] {}));
	}
	

	/**
	 * Parallel vectors: index i pairs a display name with the full path stored as the value.
	 */
	Vector entryNames;
	Vector entryValues;
	
	private void updateSummary(Preference p) {
		
        // only preferences without an empty summary get it refreshed
        if (p == null || p.getSummary() == null || !FormatUtils.isEmpty(p.getSummary().toString())) {
	        if (p instanceof ListPreference) {
				ListPreference listPref = (ListPreference) p;
				// getEntry is the label of the stored value. When that value is not among the
				// entries, for example a path from an older folder, it is null and the
				// empty-string resource is shown.
				p.setSummary(FormatUtils.isEmpty(listPref.getEntry()) ? getString(R.string.empty) : listPref.getEntry());
	        } else if (p instanceof EditTextPreference) {
	        	EditTextPreference editTextPref = (EditTextPreference) p;
	        	p.setSummary(FormatUtils.isEmpty(editTextPref.getText()) ? getString(R.string.empty) : editTextPref.getText());
	        }
        }
	}

	protected void setupEditTextPreference(EditTextPreference pref) {
		
	}
	
	private final void updatePreference(Preference p) {
        if (p instanceof ListPreference) {
        	setupListPreference((ListPreference) p);
        } else if (p instanceof EditTextPreference) {
        	setupEditTextPreference((EditTextPreference) p);
        }
	}

	/**
	 * Groups are walked recursively and only leaf preferences get summaries. Each item, group or
	 * not, first gets its list choices through updatePreference.
	 */
	protected void setupPreferenceGroup(PreferenceGroup pgroup) {
        for (int i = 0; i < pgroup.getPreferenceCount(); i++) {
            Preference p = pgroup.getPreference(i);
            updatePreference(p);
            
            if (p instanceof PreferenceGroup) {
            	setupPreferenceGroup((PreferenceGroup) p);
            } else {
				updateSummary(p);
            }
        }
	}
	
	public Vector getSoundFiles() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final String soundsFolder = prefs.getString(getString(R.string.sound_path_key), "");
		// If no folder has been chosen, defaultFolder plus /Maxima/Driver/Sounds/ is listed.
		return FormatUtils.isEmpty(soundsFolder) ? FileStorage.getFiles(FileStorage.defaultFolder() + "/Maxima/Driver/Sounds/") : FileStorage.getFiles(soundsFolder);
	}
	
	protected void setupPreferences() {
        // Runs again after a new folder is picked, so the lists pick up the new files.
        setupPreferenceGroup(getPreferenceScreen());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);        	
	}
	
	@SuppressWarnings("serial")
	void loadSoundFiles() {
        // The add override turns a path into its file name, so /sdcard/s/beep.wav is shown as
        // beep.wav. Empty strings and paths that throw are kept unchanged.
        entryNames = new Vector() {
			@Override
			public boolean add(Object obj) {
				String s = (String)obj;
				try {
					if(!FormatUtils.isEmpty(s)) {
						java.io.File f = new java.io.File(s);
						if(f != null) {
							s = f.getName();
						}
					}
				} catch (Exception e) {
				}
				
				return super.add(s);
			}
        }; 
        
        entryValues = new Vector(); //массив путей к файлам для кодов
        
        Vector files = getSoundFiles();
        // A null result from FileStorage leaves both lists empty, and every list preference then
        // has no choices.
        if (files != null)
        	for (String s: (Vector<String>)files) {
        		entryValues.add(s);
        		
        		entryNames.add(s);
        	}
	}
	
	protected void openFolderPicker() {
		Intent intent = new Intent(OptionsActivity_Signals.this, ActivitySelectFile.class);

        Bundle bundle = new Bundle();
        final String defFolder = FileStorage.defaultFolder();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final String soundsFolder = prefs.getString(getString(R.string.sound_path_key), "");
		// The picker opens at the saved sounds folder, or at the storage default when none is
		// saved. It shows folders only, and the layout and view ids it needs for its rows are
		// passed in. The chosen path comes back in onActivityResult.
		bundle.putString("start_folder", FormatUtils.isEmpty(soundsFolder) ? defFolder : soundsFolder);
		bundle.putBoolean("show_folders_only", true);
        bundle.putInt("list_layout", R.layout.list_item_files);
        bundle.putInt("list_id_image_view", R.id.id_li_fs_iv_image);
        bundle.putInt("list_id_image_folder", R.drawable.folder);
        bundle.putInt("list_id_image_file", R.drawable.file);
        bundle.putInt("list_id_text_view", R.id.id_li_fs_tv_file_name);

        intent.putExtras(bundle);

        startActivityForResult(intent, folderRequestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_sounds);
        
    	// loadSoundFiles must precede setupPreferences because setupListPreference reads
    	// entryNames and entryValues.
    	loadSoundFiles();
    	setupPreferences();

    	Preference pr = findPreference(getString(R.string.sound_path_key));
    	if(pr != null) {
    		// Opens the folder picker; the click is left to the preference's own handling as well.
    		pr.setOnPreferenceClickListener(new SoundPathPreferenceListener(this));
    	}
	}
	
	/**
	 * The folder picked in ActivitySelectFile (extra "result") becomes the sounds folder, and every
	 * list is refilled with its files.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == folderRequestCode && resultCode == RESULT_OK && data != null
				&& !FormatUtils.isEmpty(data.getStringExtra("result"))) {
			// commit triggers onSharedPreferenceChanged for the path key, which refreshes its
			// summary and notifies ServiceBus. The lists are rebuilt afterwards from the new
			// folder.
			getPreferenceScreen().getSharedPreferences().edit()
					.putString(getString(R.string.sound_path_key), data.getStringExtra("result")).commit();
			loadSoundFiles();
			setupPreferences();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case folderRequestCode: {
				// Only the folder-selection id builds its own dialog; other ids go to the base
				// class.
				folders = FileStorage.getFolders();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Выберите папку с файлами")
	        		.setCancelable(true)
	        		       .setPositiveButton("ОК", new NoOpClickListener(this));
				dialog = builder.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	

	/**
	 * Called for every changed key. The summary is refreshed first, then the service bus is always
	 * notified.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummary(findPreference(key));

		if(!FormatUtils.isEmpty(key) && key.equalsIgnoreCase("sounds_volume")) {
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    // sounds_volume is a percentage, 75 by default, scaled to the stream maximum with
		    // integer division. With max 15 and 75%, 15*75/100 = 11. The flag 0 sets it without
		    // showing volume UI.
		    int newVol = (max*sharedPreferences.getInt("sounds_volume", 75))/100;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
					newVol, 0);
		}
		
		ServiceBus.getInstance().onSettingsChanged();		
	}
}
