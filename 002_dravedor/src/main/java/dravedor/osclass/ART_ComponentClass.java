/*
 * Writes an application's icon bytes, looked up by application id, to a PNG file in the container
 * directory's resource/dynamic/application/img folder, and creates that folder first when it is
 * missing.
 */
package dravedor.osclass;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageOutputStream;

public class ART_ComponentClass {
	
	
	/**
	 * For appId abc the file becomes <containerDir>/resource/dynamic/application/img/abc.png, and
	 * any existing file with that name is overwritten.
	 */
	public static void addimg(String appId) throws IOException{
		ApplicationRegistry manager=ObjectContainer.getInstance(ApplicationRegistry.class);
		Application art_Application = manager.loadApplication(appId);

		String pathfile=ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath()+"/resource/dynamic"+"/application/img/"+appId+".png";
		String pathdic= ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath()+"/resource/dynamic"+"/application/img/";
		File img=new File(pathdic);
		// mkdirs is needed because the image output stream cannot create missing parent folders,
		// so the open would fail without it.
		if(!img.exists()){
			img.mkdirs();
		}
		byte2image(art_Application.getIconImage(),pathfile);
	}

	public static void byte2image(byte[] data,String path){
		// Icons shorter than three bytes and an empty path are skipped without a message; a null
		// array or null path throws NullPointerException here.
		if(data.length<3||path.equals("")) return;
		try{
			// Any failure while opening or writing is caught and printed, so the method returns
			// normally whether or not the file was written.
			try (FileImageOutputStream imageOutput = new FileImageOutputStream(new File(path))) {
				imageOutput.write(data, 0, data.length);
			}
			System.out.println("Make Picture success,Please find image in " + path);
		} catch(Exception ex) {
			System.out.println("Exception: " + ex);
			ex.printStackTrace();
		}
	}
}
