/*
 * Keeps in-memory maps from entity name to dom4j root element for enums, data types and tables,
 * and answers data dictionary lookups from them. The constructor fills the maps from each layer's
 * entity XML files, starting at the root layer and following upper-layer links. addGOTFile then
 * merges entries from an application package, either zipped or unpacked. Because each put replaces
 * an existing key, an entry read later overrides an earlier one with the same name.
 */
package dravedor.os.core.impl;

import com.calvito.exception.ApplicationException;
import com.calvito.util.ZipUtils;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.datadictionary.AbstractDatadictionary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.dom4j.Element;

/**
 * 应用数据字典管理器
 */
@Deprecated
class ApplicationDatadictionary extends AbstractDatadictionary {

    /**
     * Keys come from each root element's name attribute, so a file without that attribute is
     * stored under a null key.
     */
    private Map<String, Element> enumElementsMap;
    private Map<String, Element> dataTypeElementsMap;
    private Map<String, Element> tableElementsMap;

    public ApplicationDatadictionary() {
        this.enumElementsMap = new HashMap<String, Element>();
        this.dataTypeElementsMap = new HashMap<String, Element>();
        this.tableElementsMap = new HashMap<String, Element>();

        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = layerDefinationManager.getRootLayer();
        // The walk stops when the upper layer is named app or Dravedor_ERP_No_More_Layer. Any
        // other name is looked up and scanned next, so the root layer is always read first and the
        // app layer is never scanned here.
        do {
            layerDefination.getEntityFiles(EntityType.Enum).values().forEach(new Consumer<File>() {
                @Override
                public void accept(File entityXml) {
                    Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
                    enumElementsMap.put(entityElement.attributeValue("name"), entityElement);
                }
            });
            layerDefination.getEntityFiles(EntityType.DataType).values().forEach(new Consumer<File>() {
                @Override
                public void accept(File entityXml) {
                    Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
                    dataTypeElementsMap.put(entityElement.attributeValue("name"), entityElement);
                }
            });
            layerDefination.getEntityFiles(EntityType.Table).values().forEach(new Consumer<File>() {
                @Override
                public void accept(File entityXml) {
                    Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
                    tableElementsMap.put(entityElement.attributeValue("name"), entityElement);
                }
            });
            String upperLayer = layerDefination.getUpperLayer();
            if ("app".equals(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
                break;
            } else {
                layerDefination = layerDefinationManager.getLayer(upperLayer);
            }
        } while (true);
    }

    /**
     * 添加应用包数据
     *
     * @param gotFile 应用包文件
     */
    public void addGOTFile(File gotFile) {
        // A temp directory is created even for an unpacked package. It is deleted in finally, and
        // a failed deletion is ignored.
        File tempDir = FileUtils.mkTempDir();
        try {
            File datadictionaryDir;
            // A regular file is treated as a zip whose dictionary sits under got/datadictionary
            // after extraction, for example tempDir/got/datadictionary/tables/x.xml. Anything else
            // is taken as an unpacked got directory that holds datadictionary directly.
            if (gotFile.isFile()) {
                ZipUtils.unZipFiles(gotFile, tempDir);
                datadictionaryDir = new File(tempDir, "/got/datadictionary");
            }else {
                datadictionaryDir = new File(gotFile, "/datadictionary");
            }
            // Only .xml files directly inside enums, datatypes and tables are read; subfolders are
            // not searched.
            FileUtils.listFiles(new File(datadictionaryDir, "enums"),
                    new String[]{"xml"}, false).forEach(new Consumer<File>() {
                @Override
                public void accept(File entityXml) {
                    Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
                    enumElementsMap.put(entityElement.attributeValue("name"), entityElement);
                }
            });
            FileUtils.listFiles(new File(datadictionaryDir, "datatypes"),
                    new String[]{"xml"}, false).forEach(new Consumer<File>() {
                @Override
                public void accept(File entityXml) {
                    Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
                    dataTypeElementsMap.put(entityElement.attributeValue("name"), entityElement);
                }
            });
            FileUtils.listFiles(new File(datadictionaryDir, "tables"),
                    new String[]{"xml"}, false).forEach(new Consumer<File>() {
                @Override
                public void accept(File entityXml) {
                    Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
                    tableElementsMap.put(entityElement.attributeValue("name"), entityElement);
                }
            });
        } catch (RuntimeException e) {
            throw new ApplicationException(String.format("解析应用got包错误：%s", gotFile.getName()), e);
        }finally {
            try {
                FileUtils.deleteDirectory(tempDir);
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public Element getTableElement(String tableName) {
        return tableElementsMap.get(tableName);
    }

    @Override
    public Collection<Element> getTableElements() {
        // Only keys containing a dot are listed. A table named sales.order is returned here, while
        // one named order can still be reached through getTableElement but is left out of this
        // collection.
        List<Element> tableElements = new ArrayList<Element>();
        tableElementsMap.entrySet().forEach(new Consumer<Map.Entry<String, Element>>() {
            @Override
            public void accept(Map.Entry<String, Element> entry) {
                if (entry.getKey().contains(".")) {
                    tableElements.add(entry.getValue());
                }
            }
        });
        return tableElements;
    }

    @Override
    public Element getDataTypeElement(String dataTypeName) {
        return dataTypeElementsMap.get(dataTypeName);
    }

    @Override
    public Element getEnumElement(String enumName) {
        return enumElementsMap.get(enumName);
    }

    @Override
    public Element getDataTypeElementById(String dataTypeId) {
        // Scans data types linearly by id attribute. If ids repeat, the first match in HashMap
        // iteration order wins, and null is returned when nothing matches.
        Optional<Element> optional = dataTypeElementsMap.values().stream()
                .filter((e) -> e.attributeValue("id").equals(dataTypeId)).findFirst();
        if (optional.isPresent()) {
            return optional.get();
        }
        return null;
    }
}
