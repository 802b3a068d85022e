/*
 * Builds a photo book project from a book template read from a stream and a list of image files.
 * generateProject picks the front cover whose type matches the first image's orientation, writes
 * the current date into that cover's second caption, and passes the pages to putImageIntoBook.
 * That step walks the pages in order and gives each non-clipart picture the next image, cycling
 * through the list. It scales each image to its holder, and for fixed holders it crops the image
 * into the cache directory and swaps the cropped file into the shared image vector. Jigsaw pages
 * instead get random images that do not repeat on the page.
 */
package com.mirarex.pbandroid.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mirarex.pbandroid.dao.BookTemplateDAO;
import com.mirarex.pbandroid.domain.Book;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.BookTemplate;
import com.mirarex.pbandroid.domain.ImageInfo;
import com.mirarex.pbandroid.domain.Page;
import com.mirarex.pbandroid.domain.PagePicture;
import com.mirarex.pbandroid.domain.PictureHolder;
import com.mirarex.pbandroid.util.PictureUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

public class BookHelper {
    
    /**
     * Returns null when the DAO yields no template; otherwise the result comes from
     * generateProject, which needs at least one image because the first one decides the cover
     * layout.
     */
    public BookProject makeNewBookProject(BookProduct product, 
            Vector<File> images, InputStream is, String cacheDir) 
            throws Exception {
        
               BookProject result = null;
               
               BookTemplateDAO btdao = new BookTemplateDAO();
               BookTemplate bt =  btdao.retrieveBookTemplate(is);
               
               if (bt != null) {
                   result = generateProject(product, bt, images, cacheDir);
               }
               return result;
    }
    
    /**
     * Builds a project without images: the template's pages and spine are used unchanged, with no
     * cover selection and no date caption.
     */
    public BookProject makeNewBookProject(BookProduct product, InputStream is) throws Exception {
        
        BookProject result = null;
        
        BookTemplateDAO btdao = new BookTemplateDAO();
        BookTemplate bt =  btdao.retrieveBookTemplate(is);
        
        if (bt != null) {
            result = new BookProject();
            Book book = new Book();
            book.setProduct(product);
            book.setPages(bt.getPages());
            book.setSpine(bt.getSpine());
            result.setBook(book);
        }
        return result;        
        
    }
    
    /**
     * Returns the pixel width of the widest non-clipart holder at the given dpi, treating holder
     * width as millimetres (25.4 per inch). Example: a widest holder of 50.8 at 300 dpi is 2
     * inches, so 600 pixels; the result is truncated, and is 0 when no page has a non-clipart
     * picture.
     */
    public int getPixelsOfPicture(Vector<Page> pages, int dpi) {
        float w = 0;
        for (Page page : pages) {
            if (page.getPictures() != null) {
                for (PagePicture ppic : page.getPictures()) {
                    if (!ppic.isClipart()) {
                        if (ppic.getHolder().getWidth() > w) {
                            w = ppic.getHolder().getWidth();
                        }
                    }
                }
            }
        }
        
        double i = (double) w / 25.4;
        i = i * dpi;
        return (int) i;
    }
    
    /**
     * The images vector is stored in the project and also edited in place by putImageIntoBook, so
     * after this call both the caller and the project see the cropped files.
     */
    public BookProject generateProject(BookProduct product, BookTemplate bt, 
            Vector<File> images, String cacheDir) {

        BookProject result = new BookProject();
        Book book = new Book();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decodes only the bounds of the first image, which fills outWidth and outHeight without
        // loading pixels; an empty images vector throws here.
        BitmapFactory.decodeFile(images.elementAt(0).toString(), options);
        
        int orientation = PictureUtil.readPictureDegree(images.elementAt(0).getPath());
    
        float currentRatio = 0.0f;
        
        // Height-to-width ratio of the displayed (rotation-corrected) cover image
        if (orientation == 90 || orientation == 270) {  
            currentRatio = (float)options.outWidth / (float)options.outHeight;
        } else {
            currentRatio = (float)options.outHeight / (float)options.outWidth;
        }

        int currentType = 0;
        
        // Example: a 4000x3000 photo with no rotation gives 0.75, so a landscape cover; the same
        // photo tagged 90 degrees gives 1.33, so a portrait cover.
        if (currentRatio > 1) {
            currentType = Page.PORTRAIT_FRONT_COVER;
        } else if (currentRatio < 1) {
            currentType = Page.LANDSCAPE_FRONT_COVER;
        } else {    // == 1
            currentType = Page.SQUARE_FRONT_COVER;
        }
        
        options.inJustDecodeBounds = false;
        
        Vector<Page> newPages = new Vector<Page>();
        
        Page frontCoverPage = null;
        
        // Pages numbered as the front cover compete for the cover slot, and all other pages keep
        // template order. Once an exact type match is kept, later front-cover-number pages are
        // skipped. An undefined cover is taken only while no exact match is held, so a later match
        // replaces it. Covers of the other orientation types are dropped, and front-cover-number
        // pages of any other type join the ordinary pages.
        for (Page page : bt.getPages()) {
            
            if (page.getNumber() == Page.FRONT_COVER_NUMBER) {
            
                if (frontCoverPage == null || frontCoverPage.getType() != currentType) {
                    if (page.getType() == currentType) {
                        frontCoverPage = page;
                    } else if (page.getType() == Page.UNDEFINED_FRONT_COVER) {
                        frontCoverPage = page; 
                    } else if (page.getType() != Page.UNDEFINED_FRONT_COVER && page.getType() != Page.PORTRAIT_FRONT_COVER && page.getType() != Page.LANDSCAPE_FRONT_COVER && page.getType() != Page.SQUARE_FRONT_COVER){
                        newPages.add(page); 
                    }
                }
    
            } else {
                newPages.add(page);
            }
        }
        
        if (frontCoverPage != null) {
            // The chosen cover goes first; if none was found, the first ordinary page becomes page
            // 0.
            newPages.add(0, frontCoverPage);
        }
        
        
        book.setPages(newPages);
        book.setSpine(bt.getSpine());
        book.setProduct(product);
        result.setBook(book);
        
        result.setImages(images);
        
        // The date is formatted year.month.day with no zero padding and goes only into a page 0
        // that has at least two captions; an empty page list makes get(0) throw.
        if (result.getBook().getPages().get(0).getCaptions() != null && result.getBook().getPages().get(0).getCaptions().size() >= 2) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d");
            String curDate = sdf.format(new Date());
            result.getBook().getPages().get(0).getCaptions().get(1).setText(curDate);
        }
        
        result = putImageIntoBook(result, images, cacheDir);
        
        return result;
        
    }
    
    /**
     * currentImageIndex runs across all pages, so the image a picture gets depends on every
     * earlier picture; jigsaw pages draw randomly and do not advance it. Hollow pages and pages
     * without pictures are skipped.
     */
    private BookProject putImageIntoBook(BookProject project, Vector<File> images, String cacheDir) {
        int currentImageIndex = 0;
        
        for (Page page : project.getBook().getPages()) {
            // Must run before the isHollow and isJigsaw checks, which read the component type it
            // sets.
            page.setComponentType();
            if (!page.isHollow()) {
                if (page.getPictures() != null && page.getPictures().size() != 0) {
                    if (page.isJigsaw()) {
                        generateJigsawPage(page, images);
                    } else {
                        for (PagePicture pagePicture : page.getPictures()) {
                            if (!pagePicture.isClipart()) {
    
                                PictureHolder holder = pagePicture.getHolder();
                                ImageInfo image = new ImageInfo();
                                File imageFile = images.elementAt(currentImageIndex);
                                
                                image.setPath(imageFile.getPath());
                                
                                
                                BitmapFactory.Options options = new BitmapFactory.Options(); 
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(imageFile.getPath(), options);
                                float width, height;
                                int orientation = PictureUtil.readPictureDegree(imageFile.getPath());
                                
                                // For photos rotated 90 or 270 degrees the decoded bounds are
                                // swapped, so width and height describe the image as it is
                                // displayed.
                                if (orientation == 90 || orientation == 270) {
                                    height = options.outWidth;
                                    width = options.outHeight;
                                } else {
                                    height = options.outHeight;
                                    width = options.outWidth;
                                }
                                
                                // Scale factors that would make each image side match the holder;
                                // the smaller one fits the whole image inside.
                                float hRatio = holder.getHeight() / height;
                                float wRatio = holder.getWidth() / width;
                                
                                // Adaptive holders are reshaped to the image's aspect ratio and
                                // re-centred inside their old box, so the image fills them without
                                // cropping. Example: holder 100x100 and image 400x200 give hRatio
                                // 0.5 > wRatio 0.25, so the holder becomes 100x50 and moves down
                                // by 25.
                                if (holder.isAdaptToImageRatio()) {
                                    // 根据图片内容判断是否填满
                                    if (hRatio > wRatio) {
                                        // Fill the width
                                        float newWidth = holder.getWidth();
                                        float newHeight = height * (newWidth / width);
                                        
                                        image.setWidth(newWidth);
                                        image.setHeight(newHeight);
                                        
                                        image.setX(0);
                                        image.setY(0);
                                        
                                        holder.setY(holder.getY() + (holder.getHeight() - newHeight) / 2);
                                        
                                        holder.setWidth(newWidth);
                                        holder.setHeight(newHeight);
                                        
                                    } else {
                                        // Fill the height
                                        float newHeight = holder.getHeight();
                                        float newWidth = width * (newHeight / height);
                                        
                                        image.setWidth(newWidth);
                                        image.setHeight(newHeight);
                                        
                                        image.setX(0);
                                        image.setY(0);
                                        
                                        holder.setX(holder.getX() + (holder.getWidth() - newWidth) / 2);
                                        
                                        holder.setWidth(newWidth);
                                        holder.setHeight(newHeight);
                                    }
                                    // 尽量填满
                                } else {
                                    // Fixed holders keep their size, and the image is scaled to
                                    // cover them, overflowing on one side and centred. Example:
                                    // holder 100x100 and image 400x200 give hRatio > wRatio, so
                                    // the image becomes 200x100 at x = -50.
                                    if (hRatio > wRatio) {
                                        // Fill the height
                                        float newHeight = holder.getHeight();
                                        float newWidth = width * (newHeight / height);
                                        
                                        image.setWidth(newWidth);
                                        image.setHeight(newHeight);
                                        
                                        image.setX((holder.getWidth() - newWidth) / 2);
                                        image.setY(0);
                                        
                                    } else {
                                        // Fill the width
                                        float newWidth = holder.getWidth();
                                        float newHeight = height * newWidth / width;
                                        
                                        image.setWidth(newWidth);
                                        image.setHeight(newHeight);
                                        
                                        image.setX(0);
                                        image.setY((holder.getHeight() - newHeight) / 2);
                                        
                                    } 
                                    // 裁剪
                                    File cropedFile = new File(cacheDir, image.getPath().substring(image.getPath().lastIndexOf("/")));                                    
                                    // The cropped copy keeps the source file's name inside
                                    // cacheDir; holder dimensions are truncated to ints, and
                                    // height is passed before width.
                                    cropImageAndSaveToCache(image.getPath(), (int) holder.getHeight(), (int) holder.getWidth(), cropedFile.getPath());
                                    image.setPath(cropedFile.getPath());
                                    // Replaces the entry in the shared vector, so a later picture
                                    // reached after the index wraps gets the cropped file, not the
                                    // original.
                                    images.remove(currentImageIndex);
                                    images.insertElementAt(cropedFile, currentImageIndex);
                                }
                                currentImageIndex++;
                                // 注意: 循环使用图片
                                if (currentImageIndex == images.size()) {
                                    currentImageIndex = 0;
                                }
                                // Writes back the holder, which may have been reshaped above,
                                // along with the new image.
                                pagePicture.setHolder(holder);
                                pagePicture.setClipart(false);
                                pagePicture.setImage(image);
                            }
                        }
                    }
                }
            }
        }
        return project;
    }
    
    /**
     * Crops the image at path to the given size through PictureUtil and writes it as JPEG at
     * quality 85 to tofName. I/O errors are only printed, so the caller still points the image at
     * tofName when no file was written. The bitmap is recycled to free its pixel memory.
     */
    private void cropImageAndSaveToCache(String path, int height, int width, String tofName) {
        
        Bitmap bmp;
        FileOutputStream fos = null;
        try {
            bmp = PictureUtil.cropImage(path, height, width);
            File file = new File(tofName);
            fos = new FileOutputStream(file);
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos)) {
                fos.flush();
                fos.close();
            }
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on every path, including when compress returns false or an
            // exception was thrown.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        
    }
    
    /**
     * Re-fills every jigsaw page from the project's own image list, drawing new random images on
     * each call.
     */
    public void generateJigsawPage(BookProject project) {
        for (Page page : project.getBook().getPages()) {
            if (page.isJigsaw()) {
                generateJigsawPage(page, project.getImages());
            }
        }
    }
    
    /**
     * Each non-clipart picture on the page gets a distinct image. If they outnumber the images,
     * images repeat once each has been used. An empty list makes nextInt throw.
     */
    private void generateJigsawPage(Page page, Vector<File> images) {
        
        HashSet<Integer> set = new HashSet<Integer>();
        Random random = new Random();

        int size = page.getPictures().size();
        int xsize = images.size();
        
        for (int i = 0; i < size; i++) {
            PagePicture pagePicture = page.getPictures().get(i);
            if (!pagePicture.isClipart()) {
                // Pick a random image not yet used on this page
                if (set.size() == xsize) {
                    set.clear();
                }
                int k = 0;
                k = random.nextInt(xsize);
                // Redraws until an unused index comes up; this ends because the set is cleared
                // whenever it holds every index.
                while (set.contains(k)) {
                    k = random.nextInt(xsize);
                }
                set.add(k);
                File file = images.elementAt(k);
                PictureHolder holder = pagePicture.getHolder();
                
                // An existing ImageInfo is reused, so any fields not set below keep their values.
                ImageInfo image = pagePicture.getImage();
                
                if (image == null) {
                    image = new ImageInfo();
                }
                
                image.setPath(file.getPath());
                
                BitmapFactory.Options options = new BitmapFactory.Options(); 
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                
                // Compares the image's height-to-width ratio with the holder's and scales the
                // image to cover the holder. Example: a 300x600 image (ratio 2) in a 100x100
                // holder fills the width and becomes 100x200 at y = -50.
                float currentRatio = (float) options.outHeight / options.outWidth;
                float holderRatio = holder.getHeight() / holder.getWidth();
                
                if (currentRatio > holderRatio) {
                    // Fill the width
                    float newWidth = holder.getWidth();
                    float newHeight = options.outHeight * newWidth / options.outWidth;
                    
                    image.setWidth(newWidth);
                    image.setHeight(newHeight);
                    
                    image.setX(0);
                    image.setY((holder.getHeight() - newHeight) / 2);
                    
                } else {
                    // Fill the height
                    float newHeight = holder.getHeight();
                    float newWidth = options.outWidth * newHeight / options.outHeight;
                    
                    image.setWidth(newWidth);
                    image.setHeight(newHeight);
                    
                    image.setX((holder.getWidth() - newWidth) / 2);
                    image.setY(0);
                    
                }
                
                pagePicture.setImage(image);
            }
        }
    }
}
