/*
 * Reads a book template from an XML stream. The reader uses DomDriver with MyMapperWrapper and
 * applies a type filter. It maps capitalized element names such as "Page" and "PagePicture" to
 * domain classes, and reads pages, pictures and captions as repeated child elements without
 * wrapping lists.
 */
package com.mirarex.pbandroid.dao;

import com.mirarex.pbandroid.domain.BookTemplate;
import com.mirarex.pbandroid.domain.Caption;
import com.mirarex.pbandroid.domain.Color;
import com.mirarex.pbandroid.domain.Page;
import com.mirarex.pbandroid.domain.PagePicture;
import com.mirarex.pbandroid.util.MyMapperWrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * 获取书籍模板的档案。
 */
public class BookTemplateDAO {

	/**
	 * 检索模板档案
	 * 
	 * @param is
	 *            模板xml输入流，读取后关闭
	 * @return 返回Book模版档案
	 * @throws Exception
	 */
	public BookTemplate retrieveBookTemplate(InputStream is) throws Exception {
		// Returns null for a null stream. A parse error is printed and thrown to the caller. The
		// stream is always closed.
		BookTemplate template = null;

		if (is != null) {
			try {

				XStream xstream = new XStream(new DomDriver()) {
					@Override
					protected MapperWrapper wrapMapper(MapperWrapper next) {
						return new MyMapperWrapper(next);
					}
				};
				// Denies every type except null, primitives, Collection and Map types, String,
				// Date and classes under the domain package, so a template naming any other class
				// fails to parse.
				restrictTypes(xstream);

				xstream.alias("BookTemplate", BookTemplate.class);

				xstream.alias("Page", Page.class);
				xstream.alias("PagePicture", PagePicture.class);
				xstream.alias("Caption", Caption.class);
				xstream.alias("Color", Color.class);

				// The template's pages sit directly under the root element, and each "Page"
				// element becomes one Page entry.
				xstream.addImplicitCollection(BookTemplate.class, "pages", Page.class);
				xstream.addImplicitCollection(Page.class, "pictures", PagePicture.class);
				xstream.addImplicitCollection(Page.class, "captions", Caption.class);

				template = new BookTemplate();
				// XStream fills the new BookTemplate given as root and returns it.
				template = (BookTemplate) xstream.fromXML(is, template);

			} catch (Exception e) {
				e.printStackTrace();
				throw e;

			} finally {

				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}

		return template;
	}

	private static void restrictTypes(XStream xstream) {
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class, java.util.Date.class });
		xstream.allowTypesByWildcard(new String[] { "com.mirarex.pbandroid.domain.**" });
	}

}
