/*
 * Maps one FieldReplaceableUnit entry, as collected by FRUContainer, into optional string fields.
 * A missing child leaves its field null, and unknown children are ignored.
 */
package rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "FieldReplaceableUnit")
public class FieldReplaceableUnit {

	@Element(name = "partNumber", required = false)
	private String partNumber;

	/**
	 * The element is named class, which cannot be a Java field name, so it is bound to className.
	 * getClassName returns this element's text, not a Java class name.
	 */
	@Element(name = "class", required = false)
	private String className;

	@Element(name = "fieldReplaceableUnitDescription", required = false)
	private String fieldReplaceableUnitDescription;

	@Element(name = "locationCode", required = false)
	private String locationCode;

	/**
	 * Kept as the raw text, not a boolean, so any flag test must parse it.
	 */
	@Element(name = "previouslyReplaced", required = false)
	private String previouslyReplaced;

	/**
	 * Stored as the string received, with no date parsing or time zone handling.
	 */
	@Element(name = "replacedTimestamp", required = false)
	private String replacedTimestamp;

	@Element(name = "replacementGroup", required = false)
	private String replacementGroup;

	
	public String getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getFieldReplaceableUnitDescription() {
		return fieldReplaceableUnitDescription;
	}

	public void setFieldReplaceableUnitDescription(
			String fieldReplaceableUnitDescription) {
		this.fieldReplaceableUnitDescription = fieldReplaceableUnitDescription;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public String getPreviouslyReplaced() {
		return previouslyReplaced;
	}

	public void setPreviouslyReplaced(String previouslyReplaced) {
		this.previouslyReplaced = previouslyReplaced;
	}

	public String getReplacedTimestamp() {
		return replacedTimestamp;
	}

	public void setReplacedTimestamp(String replacedTimestamp) {
		this.replacedTimestamp = replacedTimestamp;
	}

	public String getReplacementGroup() {
		return replacementGroup;
	}

	public void setReplacementGroup(String replacementGroup) {
		this.replacementGroup = replacementGroup;
	}

	

}
