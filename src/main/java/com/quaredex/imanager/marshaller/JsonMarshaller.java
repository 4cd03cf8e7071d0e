package com.quaredex.imanager.marshaller;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import org.springframework.beans.BeanUtils;

/**
 * Converts objects to and from JSON with one shared mapper.
 */
public class JsonMarshaller {

	/**
	 * The shared mapper; properties that the target class does not know are skipped on reading.
	 */
	public static ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
				private static final long serialVersionUID = 1L;

				// A child's link back to its owner is left out, so an owner with children dumps without a
				// cycle.
				@Override
				public boolean hasIgnoreMarker(AnnotatedMember m) {
					// A field is skipped only when it is a ManyToOne and its target class declares
					// a OneToMany mapped by that field's name; a one-way ManyToOne is still
					// written. The rule also applies on reading, so a child read from JSON has no
					// owner set. Only fields declared directly on the target class are scanned, so
					// a OneToMany in its superclass is not seen.
					return super.hasIgnoreMarker(m) || m instanceof AnnotatedField && m.hasAnnotation(ManyToOne.class)
							&& Arrays.stream(m.getRawType().getDeclaredFields()).anyMatch(field -> field.isAnnotationPresent(OneToMany.class)
									&& m.getName().equals(field.getAnnotation(OneToMany.class).mappedBy()));
				}
			});

	static {
		// Maps keyed by a bean (an entity's composite key) carry the key as JSON text, so they read back.
		objectMapper.registerModule(new SimpleModule() {
			private static final long serialVersionUID = 1L;

			@Override
			public void setupModule(SetupContext context) {
				super.setupModule(context);
				// Returning null leaves non-bean key types, such as strings, numbers and enums, to
				// Jackson's own key deserializers.
				context.addKeyDeserializers((type, config, beanDesc) -> !isBean(type) ? null : new KeyDeserializer() {
					@Override
					public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException {
						// The whole key text is parsed as one JSON document of the key type, the
						// reverse of the key serializer below.
						return objectMapper.readValue(key, type);
					}
				});
				context.addBeanSerializerModifier(new BeanSerializerModifier() {
					@Override
					public JsonSerializer<?> modifyKeySerializer(SerializationConfig config, JavaType valueType,
							BeanDescription beanDesc, JsonSerializer<?> serializer) {
						// A bean key is written as its JSON text. For example, a key with fields
						// a=1 and b="x" becomes the field name {"a":1,"b":"x"}.
						return !isBean(valueType) ? serializer : new StdSerializer<Object>(Object.class) {
							private static final long serialVersionUID = 1L;

							@Override
							public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
								gen.writeFieldName(objectMapper.writeValueAsString(value));
							}
						};
					}
				});
			}
		});
	}

	private static boolean isBean(JavaType type) {
		Class<?> clazz = type.getRawClass();
		// Object and interfaces are excluded because no concrete class is known to read them back
		// into. Simple values, such as strings, numbers, dates and enums, keep Jackson's usual
		// handling.
		return Object.class != clazz && !clazz.isInterface() && !BeanUtils.isSimpleValueType(clazz);
	}

	/**
	 * Returns the object as JSON text.
	 */
	public static String dumpObject(Object object) {
		try {
			return objectMapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// Wrapped as unchecked so callers, such as log statements, need no try block.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns the object as a JSON tree.
	 */
	public static JsonNode dumpToJsonNode(Object object) {
		return objectMapper.valueToTree(object);
	}

	/**
	 * Returns the object as UTF-8 JSON bytes.
	 */
	public static byte[] marshalToBytes(Object object) {
		try {
			return objectMapper.writeValueAsBytes(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads JSON bytes into an object of the class.
	 */
	public static <X> X unmarshal(byte[] bytes, Class<X> valueType) throws IOException {
		return objectMapper.readValue(bytes, valueType);
	}

	/**
	 * Reads a JSON tree into an object of the class.
	 */
	public static <X> X unmarshal(JsonNode node, Class<X> valueType) throws IOException {
		return objectMapper.treeToValue(node, valueType);
	}

	/**
	 * Reads a JSON tree into an object of the generic type.
	 */
	public static <X> X unmarshal(JsonNode node, TypeReference<X> valueType) throws IOException {
		// readerFor keeps the full generic type, so element types of lists and maps survive, which
		// a plain Class cannot express.
		return objectMapper.readerFor(valueType).readValue(node);
	}
}
