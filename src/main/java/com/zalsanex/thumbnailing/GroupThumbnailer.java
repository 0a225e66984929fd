/*
 * Builds a thumbnail for a group object as a montage of up to nine member images in a 3x3 grid and
 * writes it to the given output file. generateThumbnail reads the group's reference elements and
 * looks up each referenced object in the collection store obtained from the factory. It keeps each
 * member thumbnail that exists, framed in white, and fills the remaining slots with the default
 * thumbnail of the group's category. compatibleFor limits this generator to objects in the groups
 * category.
 */
package com.zalsanex.thumbnailing;

import java.awt.Rectangle;
import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;
import magick.MontageInfo;
import magick.PixelPacket;

import org.velravel.common.OMLTools;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;
import org.velravel.ns.OML;
import org.velravel.store.StoreBackendFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ThumbnailGenerator for objects that are instances of groups, it will generate a montage,
 * combining up to 9 thumbnails from the members of the group. 
 */
public class GroupThumbnailer implements ThumbnailGenerator {

	NamespaceHelper nh = new NamespaceHelper();

    /**
     * Must be set through setFactory before generateThumbnail runs, since that method calls it
     * directly to get the collection store.
     */
    StoreBackendFactory factory;

    public void setFactory(StoreBackendFactory factory) {
        this.factory = factory;
    }
    
	public String generateThumbnail(String collection, Element object, File outputFile) throws ThumbnailerException {
		try {
			PixelPacket ppWhite = PixelPacket.queryColorDatabase("white");
			NodeList nl = XMLHelper.xpathLookupNodes(nh, object, "oml:reference");
			StoreCollectionBackend store = factory.getCollectionStore(collection); 
			Vector<MagickImage> mgkimgs = new Vector<MagickImage>(9);
			// Stops once nine images are collected, even if more references remain; a reference
			// whose thumbnail field is missing or empty takes no slot.
			for (int i=0;i<nl.getLength() && mgkimgs.size() < 9;i++) {
				Element refEl = (Element) nl.item(i);
				String objectId =
					refEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "ref");			
				Map<UnambiguousTerm, String> fields = store.lookupObjectFields(objectId);
				
				String resId = fields.get(OML.thumbnailField);
				if (resId != null && !"".equals(resId)) {
					// use thumbnail image
					File resFile = store.prepareResource(resId, "64x64", "image/png");
					// A 2-by-2 rectangle gives a 2-pixel border on each side, drawn in the white
					// set as the border colour on the source info.
					Rectangle rec = new Rectangle(2, 2);
					ImageInfo srcInfo = new ImageInfo(resFile.getAbsolutePath());
					srcInfo.setBorderColor(ppWhite);
					MagickImage srcImage = new MagickImage(srcInfo);
					mgkimgs.add(srcImage.borderImage(rec));
				}
			}
			if (mgkimgs.size() < 9) {
				// pad group with the default thumbnail of the group's category
				URI category = OMLTools.determineCategoryURI(object);
				File defaultFile = store.getDefaultThumbnail(category);
				// Padding is capped both at nine and at the reference count, so twelve references
				// with four thumbnails get five defaults, while five references with three
				// thumbnails get two.
				while (mgkimgs.size() < 9 && mgkimgs.size() < nl.getLength()) {
					Rectangle rec = new Rectangle(2, 2);
					ImageInfo srcInfo = new ImageInfo(defaultFile.getAbsolutePath());
					srcInfo.setBorderColor(ppWhite);
					MagickImage srcImage = new MagickImage(srcInfo);
					mgkimgs.add(srcImage.borderImage(rec));
				}
			}
			
			MagickImage[] mgkArr = new MagickImage[mgkimgs.size()];
			mgkArr = mgkimgs.toArray(mgkArr);
			MagickImage groupImage = new MagickImage(mgkArr);
			ImageInfo groupImageInfo = new ImageInfo();
			MontageInfo montageInfo = new MontageInfo(groupImageInfo);
			// Each tile is 63x63 with no offset between tiles, laid out three per row and three
			// rows.
			montageInfo.setGeometry("63x63+0+0");
			montageInfo.setTile("3x3");
			montageInfo.setFileName(outputFile.getAbsolutePath());
			MagickImage montage = groupImage.montageImages(montageInfo);
			// add final border
			MagickImage borderMontage = montage.borderImage(new Rectangle(2,2));
			ImageInfo outputInfo = new ImageInfo();
			outputInfo.setFileName(outputFile.getAbsolutePath());
			borderMontage.writeImage(outputInfo);
			
			// Native image memory is released explicitly for the bordered result, the montage and
			// every collected input image.
			borderMontage.destroyImages();
			montage.destroyImages();
			
			for (MagickImage img : mgkArr)
				img.destroyImages();
			
			// The returned name is fixed and does not depend on outputFile.
			return "original.png";
		}
		catch (MagickException e) {
			// ImageMagick, store and XPath failures are all wrapped in ThumbnailerException.
			throw new ThumbnailerException(e);
		} catch (StoreException e) {
			throw new ThumbnailerException(e);
		} catch (XPathExpressionException e) {
			throw new ThumbnailerException(e);
		}
	}

	public boolean compatibleFor(Element object) {
		String category = OMLTools.determineCategoryURI(object).toString();
		return "http://velravel.org/ns/Categories/groups".equals(category);
	}

}
