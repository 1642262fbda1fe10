package com.lanretix.ar.satch.satchviewer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.res.Resources;

/** The ids of the committed R classes name, in the built resources, the resources they give. */
@RunWith(AppTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void committedIdsResolveToTheirNames() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> r : new Class<?>[] { com.lanretix.ar.tenorin.R.class,
				com.lanretix.ar.barcodereader.R.class, com.norbelor.appcm.R.class }) {
			for (Class<?> type : r.getDeclaredClasses()) {
				if (type.getSimpleName().equals("styleable")) {
					continue;
				}
				for (Field field : type.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
						continue;
					}
					int id = field.getInt(null);
					Integer built = builtId(type.getSimpleName(), field.getName());
					if (built != null) {
						assertEquals(r.getName() + "." + type.getSimpleName() + "." + field.getName(), id, built.intValue());
					}
					String name;
					try {
						name = res.getResourceName(id);
					} catch (Resources.NotFoundException e) {
						continue; // not built (yet): nothing reaches it
					}
					assertEquals(r.getName() + "." + type.getSimpleName() + "." + field.getName(),
							"com.lanretix.ar.satch.satchviewer:" + type.getSimpleName() + "/" + field.getName(), name);
					checked++;
				}
			}
		}
		assertEquals(true, checked > 0);
	}

	/** The id that the app's generated R gives a name, or null where it has none. */
	private static Integer builtId(String type, String name) throws Exception {
		try {
			return Class.forName("com.lanretix.ar.satch.satchviewer.R$" + type).getField(name).getInt(null);
		} catch (ClassNotFoundException | NoSuchFieldException e) {
			return null;
		}
	}
}
