package com.beltevik.fyuse;

class CGRect {
	CGPoint origin;	 // point describing top left vertex of the rect.
	CGSize size;	 // size of the rect.
}
