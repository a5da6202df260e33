// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

/**
 * The layer files of the running platform: layer_&lt;name&gt;.lyr (a zip of Layer.xml with the layer's name and its model
 * model/&lt;name&gt;.got) in the repository root, for sys, obj, iny and ent; written from the running model when missing.
 */
public class LayerLocator {

	public File getLayersRoot() {
		File root = ObjectContainer.getInstance(LayerRespository.class).getRoot();
		for (String layerName : new String[] { "sys", "obj", "iny", "ent" }) {
			File layerFile = new File(root, "layer_" + layerName + ".lyr");
			if (!layerFile.isFile())
				writeLayerFile(layerFile, ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName));
		}
		return root;
	}

	private static void writeLayerFile(File layerFile, LayerDefination layer) {
		StringBuilder got = new StringBuilder("<GOT>");
		EntityType.stream().forEach(entityType -> {
			String container = entityType.getEntityTypeXPath().substring(2);
			got.append('<').append(container).append('>');
			layer.getEntityDocumentMap(entityType).values().forEach(got::append);
			got.append("</").append(container).append('>');
		});
		layerFile.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(layerFile.toPath()))) {
			zip.putNextEntry(new ZipEntry("Layer.xml"));
			zip.write(("<layer><name>" + layer.getLayerName() + "</name></layer>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("model/" + layer.getLayerName() + ".got"));
			zip.write(got.append("</GOT>").toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ERPException(String.format("写入层文件失败：%s", layerFile), e);
		}
	}
}
