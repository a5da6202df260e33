/*
 * Serves read-only REST endpoints that turn entities held by GOTManager into plain string-keyed
 * maps for a client. The list endpoint flattens every entity of one EntityType into id, name,
 * label and layer keys. It adds size or precision keys for string and decimal data types, and
 * table type plus a temporary flag for tables. The detail endpoint looks one entity up by id and
 * returns only its child collections: enum items, component array items or table fields. Both
 * handlers fetch GOTManager from ObjectContainer on each call and wrap the result in
 * DomainResponse.
 */
package dravedor.os.web;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.spring.Authorize;
import dravedor.erp.framework.spring.AuthorizePolicy;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.os.web.model.DomainResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/os/domain")
public class DomainGOTController {

    /**
     * Appended to the class-level /os/domain path, so the list URL becomes
     * /os/domain/got/list/{entityType}, for example /os/domain/got/list/Table.
     */
    public static final String MappingPrefix = "/got";

    /**
     * Spring converts the path segment to an EntityType constant before this method runs, so a
     * segment that names no constant never reaches the body.
     */
    @GetMapping(path = MappingPrefix + "/list/{entityType}")
    @Authorize(policy = AuthorizePolicy.None)
    // ResponseBody[List[Map<string,string>]]
    public DomainResponse<?> getEntityList(@PathVariable EntityType entityType) {
        // 根据实体类型获取实体列表
        List<Map<String, String>> entityMaps = ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType)
                .stream().map(entity -> {
                    // Each entity gets its own HashMap, so key order in the serialized output is
                    // not fixed, and every value is a String.
                    Map<String, String> entityMap = new HashMap<>();
                    entityMap.put("id", entity.getId());
                    entityMap.put("name", entity.getName());
                    entityMap.put("label", entity.getLabel());
                    entityMap.put("createdLayer", entity.getCreatedLayer());
                    entityMap.put("modifiedLayer", entity.getModifiedLayer());

                    // Subtype keys are added only for DataType and Table entities; any other type,
                    // such as Enum, yields just the five common keys. The casts rely on
                    // getEntityType() matching the runtime class.
                    if (entity.getEntityType() == EntityType.DataType) {
                        GOT_DataType entityDataType = (GOT_DataType) entity;
                        // Among data types only string and decimal add keys; a component data
                        // type, for example, gets the common keys only.
                        if (entityDataType.getDravedorDataType() == DravedorDataType.TypeString) {
                            GOT_DataTypeString dataTypeString = (GOT_DataTypeString) entityDataType;
                            // Numbers become strings to fit the map's value type, so a size of 20
                            // is sent as "20".
                            entityMap.put("stringSize", Integer.toString(dataTypeString.getStringSize()));
                        } else if (entityDataType.getDravedorDataType() == DravedorDataType.TypeDecimal) {
                            GOT_DataTypeDecimal dataTypeDecimal = (GOT_DataTypeDecimal) entityDataType;
                            entityMap.put("numOfDecimals", Integer.toString(dataTypeDecimal.getNumOfDecimals()));
                            entityMap.put("displayDecimals", Integer.toString(dataTypeDecimal.getDisplayDecimals()));
                        }
                    } else if (entity.getEntityType() == EntityType.Table) {
                        GOT_Table tableEntity = (GOT_Table) entity;

                        // name() sends the enum constant's identifier, unlike the table-field
                        // "type" below, which uses getValue().
                        entityMap.put("tableType", tableEntity.getTableType().name());
                        entityMap.put("temporary", Boolean.toString(tableEntity.isTemporary()));
                    }

                    return entityMap;
                }).collect(Collectors.toList());

        // An entity type with no entities produces an empty list inside a successful response, not
        // an error.
        return DomainResponse.ok(entityMaps);
    }

    /**
     * Resolves to /os/domain/got/{entityId}/detail under the class mapping.
     */
    @GetMapping(path = MappingPrefix + "/{entityId}/detail")
    @Authorize(policy = AuthorizePolicy.None)
    // ResponseBody[Map<string,Object>]
    public DomainResponse<?> getEntityDetail(@PathVariable String entityId) {

        GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
        // An unknown id is reported as an error response carrying the id in its message, rather
        // than as an exception.
        if (entity == null) {
            return DomainResponse.error(String.format("无效的实体编号【%s】，未找到相关实体", entityId));
        }

        // Values are lists of maps, hence Object. For entity types other than Enum, DataType and
        // Table, and for non-component data types, the map stays empty and an empty object is
        // returned as success.
        Map<String, Object> entityMap = new HashMap<>();

        if (entity.getEntityType() == EntityType.Enum) {
            GOT_Enum enumEntity = (GOT_Enum) entity;
            List<Map<String, String>> enumItemMaps = enumEntity.getEnumItems().stream().map(enumItem -> {
                Map<String, String> enumItemMap = new HashMap<>();
                enumItemMap.put("id", enumItem.getId());
                enumItemMap.put("name", enumItem.getName());
                enumItemMap.put("label", enumItem.getLabel());
                // The enum item's integer value is sent as text, for example 3 becomes "3".
                enumItemMap.put("value", Integer.toString(enumItem.getValue()));
                enumItemMap.put("createdLayer", enumItem.getCreatedLayer());
                enumItemMap.put("modifiedLayer", enumItem.getModifiedLayer());
                return enumItemMap;
            }).collect(Collectors.toList());
            entityMap.put("enumItems", enumItemMaps);

        } else if (entity.getEntityType() == EntityType.DataType) {
            GOT_DataType dataTypeEntity = (GOT_DataType) entity;
            if (dataTypeEntity.getDravedorDataType() == DravedorDataType.TypeComponent) {
                GOT_DataTypeComponent component = (GOT_DataTypeComponent) dataTypeEntity;
                List<Map<String, String>> arrayItemMaps = component.getArrayItems().stream().map(arrayItem -> {
                    Map<String, String> arrayItemMap = new HashMap<>();
                    arrayItemMap.put("id", arrayItem.getId());
                    arrayItemMap.put("name", arrayItem.getName());
                    // Only the referenced data type's id is sent; the client must look that type
                    // up separately to get its details.
                    arrayItemMap.put("refDataType", arrayItem.getRefDataType().getId());   // 数组项引用的数据类型ID
                    arrayItemMap.put("createdLayer", arrayItem.getCreatedLayer());
                    arrayItemMap.put("modifiedLayer", arrayItem.getModifiedLayer());
                    return arrayItemMap;
                }).collect(Collectors.toList());

                entityMap.put("arrayItems", arrayItemMaps);
            }
        } else if (entity.getEntityType() == EntityType.Table) {
            GOT_Table tableEntity = (GOT_Table) entity;
            List<Map<String, String>> tableFieldMaps = tableEntity.getTableFields().stream().map(tableField -> {
                Map<String, String> fieldMap = new HashMap<>();
                fieldMap.put("id", tableField.getId());
                fieldMap.put("name", tableField.getName());
                fieldMap.put("label", tableField.getLabel());
                // getValue() is sent here, while tableType in the list endpoint uses name(), so
                // the two keys may use different spellings.
                fieldMap.put("type", tableField.getDravedorDataType().getValue());
                fieldMap.put("createdLayer", tableField.getCreatedLayer());
                fieldMap.put("modifiedLayer", tableField.getModifiedLayer());
                fieldMap.put("extends", tableField.getExtendsEntityId());


                // String fields add stringSize. Decimal fields add only numOfDecimals, whereas
                // decimal data types in the list endpoint also carry displayDecimals.
                if (tableField.getDravedorDataType() == DravedorDataType.TypeString) {
                    GOT_Table.TableFieldString stringField = (GOT_Table.TableFieldString) tableField;
                    fieldMap.put("stringSize", Integer.toString(stringField.getStringSize()));
                } else if (tableField.getDravedorDataType() == DravedorDataType.TypeDecimal) {
                    GOT_Table.TableFieldDecimal decimalField = (GOT_Table.TableFieldDecimal) tableField;
                    fieldMap.put("numOfDecimals", Integer.toString(decimalField.getNumOfDecimals()));
                }

                return fieldMap;
            }).collect(Collectors.toList());
            entityMap.put("tableFields", tableFieldMaps);
        }

        return DomainResponse.ok(entityMap);
    }
}
