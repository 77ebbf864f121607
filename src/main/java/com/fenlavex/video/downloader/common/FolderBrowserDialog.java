/*
 * Shows a dialog with no title bar that lists one directory level at a time, starting at the
 * external storage root. invokePathChanged records mCurrentPath and rebuilds the adapter from
 * onlyDirectoryFiles. That method sorts the entries, drops dot-names, puts folders first, keeps
 * files whose names contain .pdf or .xps, and adds a null "up" row below the root. A tap on the
 * null row moves to the parent, a tap on a folder enters it, and a tap on a file reports its path
 * to OnFolderSelectedListener. A long press reports any folder or file and cancels the dialog.
 */
package com.fenlavex.video.downloader.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlavex.video.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class FolderBrowserDialog extends Dialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

   /**
    * Fixed starting point. The up row is left out only when mCurrentPath equals this exact string.
    */
   private static final String INIT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
   private ListView mList;
   private String mCurrentPath;
   Context mContext;

   /**
    * The constructor has already listed INIT_PATH, so the listener is attached only after the
    * first listing. Selections made after show() still reach it.
    */
   public static FolderBrowserDialog show(Context context, OnFolderSelectedListener listener)
   {
       FolderBrowserDialog d = new FolderBrowserDialog(context);
       d.mOnFolderSelectedListener = listener;
       if(!d.isShowing()) d.show();
       return d;
   }

   /**
    * May stay null. invokeOnFolderSelectedListener then ignores selections.
    */
   OnFolderSelectedListener mOnFolderSelectedListener;

   void invokeOnFolderSelectedListener(String path)
   {
       if(mOnFolderSelectedListener != null)
       {
           mOnFolderSelectedListener.onFolderSelected(path);
       }
   }

   public interface OnFolderSelectedListener
   {
       void onFolderSelected(String path);
   }

   public FolderBrowserDialog(Context context)
   {
       super(context);
       mContext = context;
       initialization();
   }

   FolderBrowserDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
       super(context, cancelable, cancelListener);
       initialization();
   }

   FolderBrowserDialog(Context context, int themeResId) {
       super(context, themeResId);
       initialization();
   }

   /**
    * requestWindowFeature has to run before setContentView, or the framework throws. The first
    * listing happens here, so the list is filled before show().
    */
   private final void initialization()
   {
       //팝업 타이틀바를 없앤다.
       requestWindowFeature(Window.FEATURE_NO_TITLE);

       //리스트뷰를 준비한다.
       mList = new ListView(getContext());
       mList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
       mList.setOnItemClickListener(this);
       mList.setOnItemLongClickListener(this);
       setContentView(mList);
       //어댑터에다 넣고 현재폴더를 보여준다.
       invokePathChanged(INIT_PATH);
   }

   /**
    * mCurrentPath must be assigned before onlyDirectoryFiles runs, because that method reads it to
    * decide on the up row. For example, INIT_PATH gives no up row, while INIT_PATH + "/Movies"
    * gives one at index 0.
    */
   void invokePathChanged(String initPath)
   {
	   mCurrentPath = initPath;
	   File f = new File(initPath);
	   mList.setAdapter(new FolderBrowserAdapter(getContext(), onlyDirectoryFiles(f.listFiles())));
   }

   /**
    * Selects the branch of comp: n/N compare by name, l/L by size, t/T by modification time.
    */
   final char option = 'n';
   
   Comparator<Object> comp = new Comparator<Object>() {
		@Override
		public boolean equals(Object object) {
			return false;
		}
		@Override
		public int compare(Object lhs, Object rhs) {
			int returnInt = 0;
			
			long ferDate = ((File)lhs).lastModified();
			long secDate = ((File)rhs).lastModified();
			long ferSize = ((File)lhs).length();
			long secSize = ((File)rhs).length();
			String ferName = ((File)lhs).getName().toLowerCase();
			String secName = ((File)rhs).getName().toLowerCase();
			
				 // In the name cases rhs is compared to lhs. For lhs "a" and rhs "b",
				 // "b".compareTo("a") is positive, so "b" sorts before "a".
				 switch(option){
				case 'n':
					returnInt = secName.compareTo(ferName);
					break;
					
				case 'N':
					returnInt = secName.compareTo(ferName);
					break;
					
				// The size and time cases map the sign of the difference to 1, 0 or -1. Lower-case
				// letters put the smaller value first, upper-case the larger.
				case 'l':
					if (ferSize - secSize > 0)
						returnInt = 1;
					else if (ferSize - secSize == 0)
						returnInt = 0;
					else if (ferSize - secSize < 0)
						returnInt = -1;
					break;
					
				case 'L':
					if (ferSize - secSize > 0)
						returnInt = -1;
					else if (ferSize - secSize == 0)
						returnInt = 0;
					else if (ferSize - secSize < 0)
						returnInt = 1;
					break;
					
				case 't':
					if (ferDate - secDate > 0)
						returnInt = 1;
					else if (ferDate - secDate == 0)
						returnInt = 0;
					else if (ferDate - secDate < 0)
						returnInt = -1;
					break;
					
				case 'T':
					if (ferDate - secDate > 0)
						returnInt = -1;
					else if (ferDate - secDate == 0)
						returnInt = 0;
					else if (ferDate - secDate < 0)
						returnInt = 1;
			}
				
			return returnInt;
		}
   };

   File [] onlyDirectoryFiles(File [] src)
   {
       ArrayList<File> generic = new ArrayList<File>();
       // listFiles() gives null for unreadable folders
       if (src == null)
           src = new File[0];
       //리스트 정렬.
       Arrays.sort(src, comp);
       
       // Each folder is inserted at index 0, which reverses the sorted order of folders. If the
       // sort gives b, a, the folders end up a, b. Files are appended after all folders, in sorted
       // order.
       for(File f : src)
       {
          if(!f.getName().substring(0,1).equals(".")) {
        	  if (f.isDirectory())
        		  generic.add(0, f);
        	  else{
        		  // The match is case-insensitive and can fall anywhere in the name, so
        		  // "Report.PDF.bak" is kept too.
        		  if (f.getName().toLowerCase().indexOf(".pdf") != -1 
        				  || f.getName().toLowerCase().indexOf(".xps") != -1)
        			  generic.add(f);
        	  }
          }
       }

       // 현재 루트 폴더가 아니라면 맨 위에 "상위 폴더" 항목을 하나 넣어준다.
       // null이면 상위 폴더지요..
       if(!INIT_PATH.equals(mCurrentPath))
       {
           generic.add(0, null);
       }

       File [] to = new File[generic.size()];
       return generic.toArray(to);
   }
   
   /**
    * Puts directories before files, then sorts by lower-cased name.
    */
   public ArrayList<File> sort(ArrayList<File> lists) {

		Collections.sort(lists, new Comparator<File>() {
			@Override
			public int compare(File data1, File data2) {
				// Returns 1 when data1 is a file and data2 a folder, and -1 when data1 is not a
				// file and data2 is. Every other pair falls through to the lower-cased name
				// comparison.
				if (data1.isFile()) {
					if (data2.isDirectory()) {
						return 1;
					}
				} else {
					if (data2.isFile()) {
						return -1;
					}
				}
				String val1 = data1.getName().toLowerCase();
				String val2 = data2.getName().toLowerCase();
				return val1.compareTo(val2);
			}
		});
		// Sorts in place and returns the same list instance.
		return lists;
	}

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       // The row comes from the adapter, so the null up row is seen here as null.
       File f = (File)mList.getAdapter().getItem(position);
       if(f == null) {
           // getParent goes up one level. The up row exists only below INIT_PATH, so the walk
           // never climbs above the root.
           invokePathChanged(new File(mCurrentPath).getParent());
       }
       else if(f.isDirectory()) {
           invokePathChanged(f.getPath());
       }
       else {
           // The path is reported but the dialog stays open, unlike after a long press.
           invokeOnFolderSelectedListener(f.getPath());
       }
   }
   
	   @Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
	   File f = (File)mList.getAdapter().getItem(position);
	   // The null up row is left for the normal click, which then navigates upward.
	   if(f != null) {
		   invokeOnFolderSelectedListener(f.getPath());
		   cancel();
	   }
	   // Returning true for a handled row keeps the normal click from following the long-press.
	   return f != null;
	}

   /**
    * Wraps the array from onlyDirectoryFiles, where a null element is the up row.
    */
   private static class FolderBrowserAdapter extends BaseAdapter {

       private Context mContext;
       private File[] mFiles;

       FolderBrowserAdapter(Context context, File[] files){
           mContext = context;
           mFiles = files;
       }

       @Override
       public int getCount() {
           return mFiles.length;
       }

       @Override
       public File getItem(int position) {
           return mFiles[position];
       }

       @Override
       public long getItemId(int position) {
           return position;
       }
       
       /**
        * Cached in each row's tag, so recycled rows skip findViewById.
        */
       private class Wrapper{
	   			TextView tv; 
	   			ImageView icon;
	   			ImageView arrow;
	    }

       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
    	   
    	   Wrapper wrapper;
           // A white background and the tag are set only when a row is first inflated. Recycled
           // rows already carry both.
           if(convertView == null) {
               convertView = LayoutInflater.from(mContext).inflate(R.layout.folder_list_item, null);
               convertView.setBackgroundColor(Color.WHITE);
               wrapper = new Wrapper();
               wrapper.tv = (TextView)convertView.findViewById(R.id.textViewPage);
               wrapper.icon = (ImageView)convertView.findViewById(R.id.imageView1);
               wrapper.arrow = (ImageView)convertView.findViewById(R.id.imageView2);
               convertView.setTag(wrapper);
           }
           else
        	   wrapper = (Wrapper)convertView.getTag();

           File item = getItem(position);
           // The up row and files hide the arrow. Folders show it to signal that tapping enters
           // them.
           if(item == null) {
               wrapper.tv.setText("..Upper");
               wrapper.icon.setImageResource(R.drawable.icon_upload_folder_upper);
               wrapper.arrow.setVisibility(View.INVISIBLE);
           }
           else {
               wrapper.tv.setText(item.getName());
               if( item.isFile() ) {
            	   wrapper.icon.setImageResource(R.drawable.icon_upload_file);
            	   wrapper.arrow.setVisibility(View.INVISIBLE);
               }
               else{
            	   wrapper.icon.setImageResource(R.drawable.icon_upload_folder);
            	   wrapper.arrow.setVisibility(View.VISIBLE);
               }
           }

           return convertView;
       }
   }
  
}
