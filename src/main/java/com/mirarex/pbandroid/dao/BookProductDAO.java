/*
 * Writes and reads the list of book products as XML: a "BookProducts" element holding
 * "BookProduct" entries. Writing always targets BookProducts.xml in the app's files folder, while
 * reading takes whatever stream the caller supplies. Both sides set the same two aliases, so a
 * change to one needs the matching change in the other.
 */
package com.mirarex.pbandroid.dao;

import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.util.ContentManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

public class BookProductDAO {

	/**
	 * The path is resolved once, when the DAO is created.
	 */
	private String productsFile = new File(ContentManager.getInstance().getFilesDir(), "BookProducts.xml").getPath();

	public void save(Vector<BookProduct> products) {

		File file = new File(productsFile);
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		XStream xstream = new XStream();

		xstream.alias("BookProducts", Vector.class);
		xstream.alias("BookProduct", BookProduct.class);

		try {

			fos = new FileOutputStream(file);
			osw = new OutputStreamWriter(fos, "UTF-8");

			// An existing file is overwritten. Failures are printed and not thrown, so the caller
			// gets no signal either way.
			xstream.toXML(products, fos);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public Vector<BookProduct> retrieveProducts(InputStream is) throws Exception {

		Vector<BookProduct> bookProducts = new Vector<BookProduct>();

		try {

			XStream xstream = new XStream();
			restrictTypes(xstream);

			xstream.alias("BookProducts", Vector.class);
			xstream.alias("BookProduct", BookProduct.class);

			// XStream fills the vector passed as root. On a parse error the error is printed and
			// that vector is returned instead of an exception, and the stream is closed in every
			// case.
			bookProducts = (Vector<BookProduct>) xstream.fromXML(is, bookProducts);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return bookProducts;

	}

	/**
	 * Denies every type first, then allows null, primitives, any Collection or Map, String, Date
	 * and classes under the domain package, so XML naming any other class fails to read.
	 */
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
