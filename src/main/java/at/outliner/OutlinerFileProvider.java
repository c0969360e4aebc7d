package at.outliner;

import androidx.core.content.FileProvider;

/**
 * OutlinerFileProvider
 * 
 * extension of FileProvider without any new behaviour
 */
public class OutlinerFileProvider extends FileProvider {
	
}
